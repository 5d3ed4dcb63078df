/*
 * Holds only a message, which it passes straight to SyncTaskBase.
 */
package blueid.access.sdk.commands.access

data class Error(val message: String): SyncTaskBase(message)
