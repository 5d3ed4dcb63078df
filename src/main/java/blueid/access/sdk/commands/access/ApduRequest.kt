/*
 * Carries an APDU command string and a message passed to SyncTaskBase.
 */
package blueid.access.sdk.commands.access

data class  ApduRequest(val apduCommand: String, val message: String):
    SyncTaskBase(
        message)
