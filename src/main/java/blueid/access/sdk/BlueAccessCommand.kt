/*
 * Base for async commands that carry a socket service for their work.
 */
package blueid.access.sdk

import blueid.access.sdk.services.SocketServices

abstract class BlueAccessCommand(val sdkService: SocketServices) : BlueAsyncCommand
