/*
 * Converts loosely typed command arguments into concrete values and runs the credential-writing
 * lambda on the service's dispatcher. writeOssSoSettings opens an NFC session through
 * OssSoNfcCommands. It hands that session a provisioning lambda that gets this command and a
 * shared result reference, and it returns whatever the lambda left in that reference.
 * acknowledgeOfflineCredential fetches a JWT for the identity, retries the acknowledgement through
 * TaskRetry, and throws when the reply is not acknowledged.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.TaskRetry
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext

/**
 * Writes an OSS SO credential and acknowledges it as an offline credential.
 */
class BlueWriteOssSoCredentialCommand(val sdkService: SocketServices) : BlueAsyncCommand {
    /**
     * Three-argument entry point; the NFC dialog is shown by default.
     */
    override suspend fun run(credentialId: Any?, appId: Any?, reserved: Any?): Boolean {
        return run(credentialId, appId, reserved, true)
    }

    /**
     * The reserved argument is ignored. credentialId and appId are required, and showDialog
     * falls back to true when it is null or not a Boolean.
     */
    override suspend fun run(credentialId: Any?, appId: Any?, reserved: Any?, showDialog: Any?): Boolean {
        return run(
            getAndCast<String>(credentialId),
            getAndCast<String>(appId),
            getAndCastOptional<Boolean>(showDialog) ?: true
        )
    }

    private suspend fun run(credentialId: String, appId: String, showDialog: Boolean): Boolean {
        // The lambda runs inside withContext, so it executes on sdkService.dispatcher and receives
        // that coroutine scope as its argument; its Boolean becomes the command result.
        return withContext(
            sdkService.dispatcher) {
            LoadAndSynchronizeOssSoLambda(this@BlueWriteOssSoCredentialCommand, credentialId, showDialog, appId)(this)
        }
    }

    internal suspend fun acknowledgeOfflineCredential(identity: BlueAccessIdentityEntity, credentialId: String) {
        val token = sdkService.authIdentityService.fetchValidJwt(identity)
        // The token is fetched once before TaskRetry starts, so every retry attempt sends the same
        // JWT.
        val result = TaskRetry(AcknowledgeOfflineCredentialLambda(this, credentialId, token))
        // A reply that arrives but has ack false is turned into an InvalidState error rather than
        // returning normally.
        if (!result.ack) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidState, "Credential not acknowledged")
        }
    }

    suspend fun writeOssSoSettings(
        ossSoSettings: BlueCore.BlueOssSoSettings,
        identityId: String,
        credentialId: String,
        siteId: Int,
        configuration: BlueCore.BlueOssSoConfiguration?,
        provisioningConfiguration: BlueCore.BlueOssSoProvisioningConfiguration?,
        successStatusMessage: String?,
        showDialog: Boolean,
        isApplicationSwitch: Boolean
    ): Any? {
        sdkService.logger.debug(TAG, "newConfiguration: $configuration")
        // The provisioning lambda is given this reference to store its outcome; if it never
        // assigns it, the method returns null.
        val result = Ref.ObjectRef<Any?>()
        OssSoNfcCommands.executeOssSoNfcWithStatus(
            ossSoSettings,
            ProvisionOssSoCredentialLambda(configuration, provisioningConfiguration, siteId, credentialId, isApplicationSwitch, this, identityId, result),
            ExecuteNfcErrorLogger,
            successStatusMessage,
            showDialog
        )
        return result.element
    }

    // Required argument: must be of type T or, for protobuf messages, a delimited encoded byte array.
    private inline fun <reified T : Any> getAndCast(arg: Any?): T {
        if (arg == null) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Argument is null for type ${T::class.simpleName}")
        }
        if (arg is T) {
            return arg
        }
        // For example, T = String with a ByteArray argument fails here, because only protobuf
        // Message types may be decoded from bytes.
        if (!Message::class.java.isAssignableFrom(T::class.java) || arg !is ByteArray) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: ${arg::class.simpleName}")
        }
        // parseDelimitedFrom is the static protobuf parser that reads a varint length prefix
        // followed by that many bytes, so it is invoked with a null receiver.
        val method = T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
        return method.invoke(null, ByteArrayInputStream(arg)) as T
    }

    // Optional argument: null or a value of another type yields null.
    private inline fun <reified T : Any> getAndCastOptional(arg: Any?): T? {
        // For example, showDialog passed as the String "yes" returns null here instead of
        // throwing, and the caller then falls back to true.
        if (arg !is T? || arg == null) {
            return null
        }
        if (arg is T) {
            return arg
        }
        if (!Message::class.java.isAssignableFrom(T::class.java) || arg !is ByteArray) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: ${arg::class.simpleName}")
        }
        val method = T::class.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
        return method.invoke(null, ByteArrayInputStream(arg)) as T?
    }

    companion object {
        /**
         * Tag used for this command's debug logging.
         */
        const val TAG = "BlueWriteOssSoCredentialCommand"
    }
}
