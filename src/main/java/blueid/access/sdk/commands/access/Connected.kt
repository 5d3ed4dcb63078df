/*
 * Carries a connection id plus a message forwarded to SyncTaskBase.
 */
package blueid.access.sdk.commands.access

data class Connected(val connectionId: String, val message: String):
    SyncTaskBase(
        message
    )
