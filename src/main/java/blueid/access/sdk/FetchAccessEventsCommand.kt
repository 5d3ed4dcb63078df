/*
 * Fetches access events from a connected device: it finds a token for the identity, the device's
 * ID and the default session config, writes the token's bytes to the device, and decodes the reply
 * as one length-delimited events result.
 */
package blueid.access.sdk

import blueid.access.sdk.core.AccessSessionConfig
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.bluetooth.BlueDevice
import java.io.ByteArrayInputStream
import java.io.InputStream

suspend inline fun BlueDevice.fetchAccessEvents(
    identityId: String,
    accessType: BlueCore.BlueAccessType?
): BlueCore.BlueOssAccessEventsResult {
    val deviceId = getDeviceInfo().deviceId
    val accessToken =
        BlueTerminal.findTokenForCommand(
            identityId,
            deviceId,
            AccessSessionConfig.defaultConfig,
            null,
            accessType
        )
    // A null reply from writeBytes ends the call with InvalidState before any decoding is tried.
    val result =
        writeBytes(accessToken.toByteArray())
            ?: throw BlueError(BlueCore.BlueReturnCode.InvalidState)
    return try {
        // Decode via the generated static parseDelimitedFrom of the result message
        val method =
            BlueCore.BlueOssAccessEventsResult::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
        method.invoke(null, ByteArrayInputStream(result)) as BlueCore.BlueOssAccessEventsResult
    } catch (ex: Throwable) {
        throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            "Error decoding message"
        )
    }
}
