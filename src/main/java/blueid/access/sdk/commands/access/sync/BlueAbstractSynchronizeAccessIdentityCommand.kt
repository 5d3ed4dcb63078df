/*
 * Brings one locally stored access identity up to date with the server. run accepts the identity
 * id and an optional force flag and hands them to synchronizeIdentity, which loads the entity and
 * gets a JWT for it. It then refreshes the identity details and status in the database, and only
 * after that asks the subclass for its synchronization result and applies it. Subclasses supply
 * performSynchronization, update and prepareIdentity, and prepareIdentity runs before an identity
 * is deleted, marked expired or revoked, or rejected as unauthorized. A deleted, expired or
 * revoked identity throws during the details fetch, so performSynchronization is never reached for
 * it.
 */
package blueid.access.sdk.commands.access.sync

import androidx.room.withTransaction
import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.ApiResponseMapper
import blueid.access.sdk.data.ClientFailure
import blueid.access.sdk.data.ErrorResult
import blueid.access.sdk.data.NetworkError
import blueid.access.sdk.data.ResultBase
import blueid.access.sdk.data.ServerError
import blueid.access.sdk.data.SuccessResult
import blueid.access.sdk.data.ThrowableFailure
import blueid.access.sdk.data.UnauthorizedError
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.BlueSynchronizationResult
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.network.dto.toBlueAccessIdentity
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.DateConverter
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * T is the subclass's synchronization result type, whose noRefresh flag decides whether update is
 * called.
 */
abstract class BlueAbstractSynchronizeAccessIdentityCommand<T : BlueSynchronizationResult>(sdkService: SocketServices) :
    BlueAccessCommand(sdkService) {

    protected val logTag = BlueAbstractSynchronizeAccessIdentityCommand::class.java.simpleName;

    /**
     * first must be the identity id as a String and second may carry the force flag, while third
     * is ignored. A null first throws InvalidArguments, and so does any type other than String or
     * ByteArray.
     */
    override suspend fun run(first: Any?, second: Any?, third: Any?) {
        val identityId: String
        val forceRefresh: Boolean?
        first?.let { firstArg ->
            when (firstArg) {
                is String -> {
                    identityId = firstArg
                    // Any non-Boolean second, including null, becomes null here and is later read
                    // as false.
                    forceRefresh = second as? Boolean
                    synchronizeIdentity(identityId, forceRefresh)
                }

                is ByteArray -> {
                    if (Message::class.java.isAssignableFrom(String::class.java)) {
                        val stringClazz = String::class.java
                        val parsedFromMethod = stringClazz.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                        val inputStream = ByteArrayInputStream(firstArg)
                        identityId = parsedFromMethod.invoke(null, inputStream) as String
                        forceRefresh = second as? Boolean
                        synchronizeIdentity(identityId, forceRefresh)
                    } else {
                        throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: $firstArg")
                    }
                }

                else -> {
                    throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: $firstArg")
                }
            }
        }
            ?: throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Argument is null for type ${String::class.java.simpleName}")
    }

    /**
     * Called with the same JWT that was already used to refresh the identity details.
     */
    protected abstract suspend fun performSynchronization(jwt: String, forceRefresh: Boolean): ResultBase<T>
    internal abstract suspend fun update(identity: BlueAccessIdentityEntity, syncResult: T)
    /**
     * Hook run before the identity is deleted, marked expired or revoked, or after an unauthorized
     * sync failure.
     */
    protected abstract suspend fun prepareIdentity(identity: BlueAccessIdentityEntity)

    /**
     * prepareIdentity runs outside the transaction, and the credential deletion runs inside a Room
     * transaction so its writes commit or roll back together.
     */
    protected suspend fun processIdentity(identity: BlueAccessIdentityEntity) {
        prepareIdentity(identity)
        sdkService.appDatabase.withTransaction {
            DeleteIdentityCredentialsLambda(this, identity)()
        }
    }

    private suspend fun synchronizeIdentity(identityId: String, forceRefresh: Boolean?) {
        // An unknown id throws NotFound before any network call is made.
        val identity =
            sdkService.appDatabase.identityRepository().findById(identityId)
                ?: throw BlueError(BlueCore.BlueReturnCode.NotFound)
        val jwt = sdkService.authIdentityService.fetchValidJwt(identity)
        // Read Identity Details
        fetchAndStoreIdentity(sdkService, jwt, identity)

        // A missing forceRefresh is treated as false.
        when (val result = performSynchronization(jwt, forceRefresh ?: false)) {
            is SuccessResult -> {
                // Only an explicit true skips update, so a null or false noRefresh still applies
                // the result.
                if (result.value.noRefresh == true) {
                    return
                }
                this.update(identity, result.value)
            }
            is ErrorResult -> {
                // An identity past validTo throws SdkIdentityHasExpired here, so the logging below
                // and the generic failure are skipped.
                markIfExpired(identity)
                when (result.error) {
                    is ClientFailure -> {
                        // Only an unauthorized client error triggers prepareIdentity, and other
                        // client errors go straight to the throw below.
                        if (result.error.clientError is UnauthorizedError) {
                            prepareIdentity(identity)
                        }
                    }
                    is NetworkError -> {
                        sdkService.logger.error(logTag, "Synchronization failed due to network error")
                    }
                    is ThrowableFailure -> {
                        sdkService.logger.error(
                            logTag,
                            "Synchronization failed due to other",
                            result.error.throwable
                        )
                    }
                    is ServerError -> {
                        sdkService.logger.terribleError(
                            logTag,
                            "Synchronization failed due to ${result.error.msg ?: "Unknown Reason"} "
                        )
                    }
                    else -> {}
                }

                // Every error result ends in an exception, either this one or the expired error
                // from markIfExpired.
                throw BlueError(BlueCore.BlueReturnCode.SdkFetchDataFailed,
                    "Synchronization failed: ${result.error}")
            }
        }
    }

    /**
     * A missing validTo returns at once. Otherwise validTo is compared to now in the system time
     * zone, so a validTo of 10:00 local time checked at 10:01 marks the identity EXPIRED and
     * throws.
     */
    private suspend fun markIfExpired(identity: BlueAccessIdentityEntity) {
        val dateValidTo = identity.validTo?.let { DateConverter.toDate(it) } ?: return
        val dateTimeValidTo = LocalDateTime.ofInstant(dateValidTo.toInstant(), ZoneId.systemDefault())
        if (LocalDateTime.now() > dateTimeValidTo) {
            prepareIdentity(identity)
            sdkService.appDatabase.identityRepository()
                .updateStatusById(identity.identityId, IdentityStatus.EXPIRED)
            throw BlueError(BlueCore.BlueReturnCode.SdkIdentityHasExpired, "Identity has expired")
        }
    }

    private suspend fun fetchAndStoreIdentity(
        sdkService: SocketServices,
        jwt: String,
        identity: BlueAccessIdentityEntity,
    ) {
        val data = sdkService.apiService.getIdentityDetails(jwt)
        val result = ApiResponseMapper.toResult(data)
        // The safe casts give null unless the result is an ErrorResult carrying a ClientFailure,
        // so successes, other errors and non-unauthorized client errors all take the else branch.
        when (val clientError = ((result as? ErrorResult)?.error as? ClientFailure)?.clientError) {
            is UnauthorizedError -> {
                val errorMessage = clientError.message
                this.prepareIdentity(identity)

                when {
                    // The messages are checked in this order and case-insensitively. A null
                    // message matches neither check and ends up as REVOKED.
                    errorMessage?.contains("No identity found", ignoreCase = true) == true -> {
                        // Process to delete
                        processIdentity(identity)
                        // The credentials are already deleted when this exception propagates.
                        throw BlueError(BlueCore.BlueReturnCode.SdkIdentityHasDeleted,
                            "Identity has Deleted")
                    }
                    errorMessage?.contains("Identity has expired", ignoreCase = true) == true -> {
                        sdkService.appDatabase.identityRepository()
                            .updateStatusById(identity.identityId, IdentityStatus.EXPIRED)
                        throw BlueError(BlueCore.BlueReturnCode.SdkIdentityHasExpired,
                            "Identity has expired")
                    }
                    else -> {
                        // Mark as revoked
                        sdkService.appDatabase.identityRepository()
                            .updateStatusById(identity.identityId, IdentityStatus.REVOKED)
                        // Every unauthorized response ends in one of these three exceptions, so
                        // the caller never reaches performSynchronization.
                        throw BlueError(BlueCore.BlueReturnCode.SdkIdentityHasRevoked,
                            "Identity is not activated or revoked")
                    }
                }
            }
            else -> {
                // The raw response is parsed again here rather than the mapped result, so error
                // results that are not unauthorized are handled by this call.
                val identityDto = ApiResponseMapper.successResultOtherWiseThrow(data)
                val status = IdentityStatus.fromStatus(identityDto.status)
                val blueIdentity = identityDto.toBlueAccessIdentity()
                // The server-reported status is stored along with the refreshed identity data.
                sdkService.appDatabase.identityRepository()
                    .updateStatusOrInsert(blueIdentity, status)
            }
        }
    }
}
