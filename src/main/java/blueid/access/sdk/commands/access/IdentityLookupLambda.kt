package blueid.access.sdk.commands.access

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.db.dao.IdentityDaoImpl
import blueid.access.sdk.pb.BlueCore
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body returning one identity, without its private key, looked up by identityId.
 */
class IdentityLookupLambda(
    private val command: BlueAccessGetIdentityCommand,
    private val identityId: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun invokeSuspend(result: Result<Any?>): Any {
        result.getOrThrow()
        val identityEntity = (BlueAccessGetIdentityCommand.getSdkService(command)
            .database.identityDao() as IdentityDaoImpl)
            .findById(identityId)
        // A missing identity surfaces as BlueError with SdkCredentialNotFound, never as a null
        // result.
        if (identityEntity == null) {
            throw BlueError(
                BlueCore.BlueReturnCode.SdkCredentialNotFound,
                "Identity not found"
            )
        }

        return identityEntity.toBlueAccessIdentity()
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return IdentityLookupLambda(command, identityId, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as IdentityLookupLambda)
            .invokeSuspend(Result.success(Unit))
    }
}
