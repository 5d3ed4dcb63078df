/*
 * Runs an access-identity synchronization for one identity id on the SDK dispatcher. The generic
 * run overload checks and converts its untyped arguments and forwards them to the typed run, which
 * hands the work to SyncAccessIdentityAction.
 */
package blueid.access.sdk.commands.access.sync

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices

import com.google.protobuf.Message

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlinx.coroutines.withContext

class BlueSynchronizeAccessIdentityCommand(
    sdkService: SocketServices,
) : BlueAccessCommand(sdkService) {

    override suspend fun run(arg0: Any?, arg1: Any?, arg2: Any?): Any? {
        // A null identity argument becomes a failed Result. getOrThrow at the end throws it, as it
        // does any error caught by runCatching, so callers see failures as exceptions.
        return when (arg0) {
            null -> {
                Result.failure(
                    BlueError(
                        BlueCore.BlueReturnCode.InvalidArguments,
                        "Argument is null for type ${String::class.java.simpleName}"
                    )
                )
            }

            else -> {
                runCatching {
                    // A String argument is used as the identity id directly; other types end in an
                    // InvalidArguments error.
                    val identityId = when (arg0) {
                        is String -> arg0
                        else -> if (Message::class.java.isAssignableFrom(String::class.java) && arg0 is ByteArray) {
                            val method =
                                String::class.java.getDeclaredMethod(
                                    "parseDelimitedFrom",
                                    InputStream::class.java
                                )
                            method.invoke(null, ByteArrayInputStream(arg0)) as String
                        } else {
                            throw BlueError(
                                BlueCore.BlueReturnCode.InvalidArguments,
                                "Else Invalid argument type: ${arg0.javaClass.simpleName}"
                            )
                        }
                    }
                    // Anything but a Boolean, including a missing argument, becomes null and is
                    // passed on as forceRefresh.
                    val force = when (arg1) {
                        is Boolean -> arg1
                        else -> null
                    }
                    run(identityId, force)
                }
            }
        }.getOrThrow()
    }


    /**
     * forceRefresh defaults to false for direct callers, but it may be null when reached through
     * the generic run.
     */
    suspend fun run(
        identityId: String,
        forceRefresh: Boolean? = false
    ): Any? {
        // The action runs on the SDK dispatcher; its failures are thrown.
        return withContext(sdkService.dispatcher) {
            val action = SyncAccessIdentityAction(this@BlueSynchronizeAccessIdentityCommand, identityId, forceRefresh)
            action.run()
        }
    }

}
