/*
 * Terminal error whose message adds a prefix and the code name to the base text.
 */
package blueid.access.sdk.core

import blueid.access.sdk.pb.BlueCore

class BlueTerminalError(returnCode: BlueCore.BlueReturnCode) : BlueError(returnCode) {

    override val message: String
        get() {
            return "Terminal error: ${super.message}: ${returnCode.name}"
        }
}
