package blueid.access.sdk.commands.onshot

import blueid.access.sdk.services.ServiceBridge

/**
 * Holds the logger bridge and declares no members of its own.
 */
class LoggerCommand(val logger: ServiceBridge):ScanState{

}
