/*
 * A suspend extension that unprovisions the BlueOss instance through its unProvision call.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.sp.BlueOss

internal suspend fun BlueOss.ossSoUnprovision() {
    unProvision()
}
