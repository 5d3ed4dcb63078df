/*
 * Reads the identity and device ids from the first two arguments, ignores arg2, and runs
 * CheckAccessTypeLambda on the injected dispatcher.
 */
package blueid.access.sdk.commands.access

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.services.TokenProvider

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class BlueCheckAccessTypeCommand internal constructor(
    private val dispatcher: CoroutineDispatcher,
    internal val spTokenRepo: TokenProvider
) : BlueAsyncCommand {

    /**
     * arg0 is the identity id and arg1 the device id; both must parse as String.
     */
    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {

        val identityId = parseArgument<String>(arg0)
        val deviceId = parseArgument<String>(arg1)

        return withContext(dispatcher) {
            // The lambda receives the command itself, which exposes spTokenRepo to it.
            CheckAccessTypeLambda(this@BlueCheckAccessTypeCommand, identityId, deviceId)(this)
        }
    }

}
