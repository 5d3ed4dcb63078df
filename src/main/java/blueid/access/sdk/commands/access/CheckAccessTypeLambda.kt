/*
 * Looks up the access type for an identity and device from the mobile-action token, returning its
 * number, or null when no token is available.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.core.OssSoMobileAction
import blueid.access.sdk.utils.DialogUtils
import kotlinx.coroutines.CoroutineScope

internal class CheckAccessTypeLambda(private val command: BlueCheckAccessTypeCommand, private val identityId: String, private val deviceId: String) {
    suspend operator fun invoke(scope: CoroutineScope): Int? {
        // The first fetch is only an availability check; the type is read from a second fetchToken
        // call.
        command.spTokenRepo.fetchTokenIfAvailable(identityId, deviceId, OssSoMobileAction.instance)?.let { token ->
            return DialogUtils.accessTypeOf(
                command.spTokenRepo.fetchToken(identityId, deviceId, OssSoMobileAction.instance)
            )?.number
        }
        return null
    }
}
