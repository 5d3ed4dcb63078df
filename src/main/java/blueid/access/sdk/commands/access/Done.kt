/*
 * Pairs a message with a transponder refresh result; SyncTaskBase receives the message.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.pb.BlueSDK

data class Done(val message: String, val result: BlueSDK.BlueRefreshTransponderResult):
    SyncTaskBase(
        message
    )
