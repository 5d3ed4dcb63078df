package blueid.access.sdk.commands.access

/**
 * A message of the kiosk refresh socket (connected, ready, APDU request, done, error), as
 * KioskSocketListener reads it; each kind keeps the server's text itself.
 */
abstract class SyncTaskBase(@Suppress("UNUSED_PARAMETER") message: String?)
