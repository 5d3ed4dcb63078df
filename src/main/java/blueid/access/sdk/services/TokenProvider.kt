/*
 * Looks up the terminal token stored for an identity, device and action name. If none is stored,
 * it falls back to a demo token when the device id matches the one BleManufacturerInfoDecoder
 * reports. fetchToken and fetchTokenIfAvailable use the same lookup order and differ only in the
 * last case: the first throws InvalidArguments, the second returns null.
 */
package blueid.access.sdk.services

import blueid.access.sdk.core.BlueAction
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueSPToken
import blueid.access.sdk.repositories.BlueRepository
import blueid.access.sdk.utils.BleManufacturerInfoDecoder

class TokenProvider(
    private val tokenRepository: BlueRepository
) {
    suspend fun fetchToken(identityId: String, deviceId: String, action: BlueAction): BlueSPToken? {
        // Tokens are keyed by the action's name, so two actions with the same name share one
        // token.
        val token = tokenRepository.getTerminalToken(identityId, deviceId, action.name)
        return when {
            token != null -> token
            // A stored token wins over the demo token, even when the device id matches.
            deviceId == BleManufacturerInfoDecoder.getDeviceId() -> {
                BleManufacturerInfoDecoder.blueCreateSignedOssSoDemoToken()
            }
            else -> {
                throw BlueError(
                    BlueReturnCode.InvalidArguments,
                    "There is no token for ${action.name} so claim credentials"
                )
            }
        }
    }

    /**
     * Use this where a missing token is allowed, since callers get null instead of an error.
     */
    suspend fun fetchTokenIfAvailable(identityId: String, deviceId: String, action: BlueAction): BlueSPToken? {
        val token = tokenRepository.getTerminalToken(identityId, deviceId, action.name)
        return when {
            token != null -> token
            deviceId == BleManufacturerInfoDecoder.getDeviceId() -> {
                BleManufacturerInfoDecoder.blueCreateSignedOssSoDemoToken()
            }
            else -> null
        }
    }

    /**
     * The tokens for [action] that any identity holds on [deviceId].
     */
    fun getTokens(deviceId: String, action: BlueAction): List<BlueSPToken> =
        tokenRepository.listTerminalTokens(deviceId, action.name)
}
