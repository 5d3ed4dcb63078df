/*
 * Bundles a token, terminal public key and expiry in milliseconds.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.pb.BlueCore

data class CachedUnclaimedDeviceAccess(
    val token: BlueCore.BlueSPToken,
    val terminalPublicKey: ByteArray,
    val expiresAtMillis: Long
)
