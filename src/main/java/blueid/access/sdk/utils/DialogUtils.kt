package blueid.access.sdk.utils

import android.util.Log
import blueid.access.sdk.commands.onshot.OssReadScope
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.data.successResultOtherWiseThrow
import blueid.access.sdk.network.dto.BlueDeviceSystemStatus
import blueid.access.sdk.network.dto.BluePushDeviceSystemStatusRequest
import blueid.access.sdk.network.dto.BluePushEvent
import blueid.access.sdk.network.dto.BluePushEventsRequest
import blueid.access.sdk.pb.BlueCore.BlueAccessType
import blueid.access.sdk.pb.BlueCore.BlueEvent
import blueid.access.sdk.pb.BlueCore.BlueHardwareType
import blueid.access.sdk.pb.BlueCore.BlueOssSoConfiguration
import blueid.access.sdk.pb.BlueCore.BlueOssSoCredentialTypeOssCredential
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueSPToken
import blueid.access.sdk.pb.BlueSDK.BlueAccessCredential
import blueid.access.sdk.pb.BlueSDK.BlueIdentity
import blueid.access.sdk.services.SocketServices
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.Date
import kotlinx.coroutines.CancellationException

/**
 * Expands a short Bluetooth UUID (e.g. "0x180A") to the full 128-bit base UUID form.
 * Values with 32 or more characters are returned unchanged.
 */
fun String.toFullUuid(): String {
        // Only strings shorter than 32 characters are treated as short forms, so a full
        // 36-character UUID is returned untouched.
        return if (length < 32) {
                // A "0x" form is stripped, padded to four hex digits and uppercased, so "0xA"
                // becomes "000A" and yields "0000000A-0000-1000-8000-00805F9B34FB". A value
                // without "0x" goes into the template exactly as given.
                val normalizedUuid = if (contains("0x")) {
                        removePrefix("0x").padStart(4, '0').uppercase()
                } else {
                        this
                }
                "0000%s-0000-1000-8000-00805F9B34FB".format(normalizedUuid)
        } else {
                this
        }
}

/**
 * Returns `true` when the credential may be presented now.
 *
 * - If `credential.hasValidFrom()` is false → returns `true` (always acceptable).
 * - If the parsed `validFrom` is in the future → returns `false`.
 * - If the parsed `validFrom` is now/in the past → returns `true`.
 * - If parsing fails (malformed value) → returns `true`.
 *
 * @param now Optional reference time. Defaults to the current time.
 */
fun BlueAccessCredential.checkValidityStart(now: Date? = null): Boolean {
        if (!hasValidFrom()) return true
        val vf = DateConverter.toDate(validFrom) ?: return true
        val ref = now ?: Date()
        // A start time equal to the reference time still counts as valid, because only a strictly
        // later start is rejected.
        return !vf.after(ref)
}

/**
 * Returns `true` when the identity may be presented now.
 *
 * - If `identity.hasValidFrom()` is false → returns `true` (always acceptable).
 * - If the parsed `validFrom` is in the future → returns `false`.
 * - If the parsed `validFrom` is now/in the past → returns `true`.
 * - If parsing fails (malformed value) → returns `true`.
 *
 * @param now Optional reference time. Defaults to the current time.
 */
fun BlueIdentity.checkValidityStart(now: Date? = null): Boolean {
        if (!hasValidFrom()) return true
        val vf = DateConverter.toDate(validFrom) ?: return true
        val ref = now ?: Date()
        return !vf.after(ref)
}

/**
 * Resolves the access type encoded in the OSS-SO data file of the token.
 *
 * When byte 10 of the data file is set, byte 18 holds the access flags:
 *   - bit 2 set → [BlueAccessType.Toggle]
 *   - else bit 1 set → [BlueAccessType.ExtendedTime]
 *   - else → [BlueAccessType.DefaultTime]
 *
 * @return The resolved access type, or `null` when the token has no OSS-SO part.
 */
internal fun BlueSPToken.resolveAccessType(): BlueAccessType? {
        if (!hasOssSo()) return null

        // The size check guards the read of byte 18. Bytes are signed, so a byte 10 value of 0x80
        // or more is negative and counts as not set.
        if (ossSo.hasDataFile() && ossSo.dataFile.size() > 18 && ossSo.dataFile.byteAt(10) > 0) {
                val flags = ossSo.dataFile.byteAt(18).toInt()
                // Bit 2 is tested before bit 1, so flags 0x06 resolve to Toggle. Sign extension
                // from toInt() leaves these low bits unchanged.
                if (((flags ushr 2) and 1) == 1) {
                        return BlueAccessType.Toggle
                }
                if (((flags ushr 1) and 1) == 1) {
                        return BlueAccessType.ExtendedTime
                }
        }
        return BlueAccessType.DefaultTime
}
/**
 * Performs a task and retries it for a specified number of times (default is 3).
 * Every failure is logged; if all attempts fail, a generic Exception is thrown.
 *
 * @param task The task to execute (a lambda function).
 * @param retries The number of times to try the task (default is 3).
 * @return The result of the task if it succeeds, or throws an exception after retries.
 */
internal suspend fun <T> TaskRetry(task: suspend () -> T, retries: Int = 3): T {
        var attempt = 0
        var lastException: Throwable? = null
        // The retries value is the total number of attempts, not extra ones: 3 means the task runs
        // at most three times. With 0 or less the task never runs, and the message ends in " null
        // error".
        while (attempt < retries) {
                try {
                        return task()
                } catch (e: CancellationException) {
                        // A cancelled caller ends the retries at once.
                        throw e
                } catch (e: Throwable) {
                        Log.e("TaskRetry", "Task failed: ${e.message}")
                        lastException = e
                        attempt++
                }
        }
        val lastMessage = lastException?.message ?: " ${lastException} error"
        throw Exception("Task failed after $retries retries with $lastMessage")
}

/**
 * Converts the locally collected events into upload batches of at most 50 events.
 *
 * @param deviceId Device identifier to attach to each stored event.
 * @return Batches of [BluePushEvent] ready for upload.
 */
internal fun List<BlueEvent>.buildPushEventBatches(deviceId: String): List<List<BluePushEvent>> {
        // For example, 120 events become batches of 50, 50 and 20, and an empty list yields no
        // batches.
        return chunked(50).map { chunk ->
                chunk.map { event -> BluePushEvent.fromBlueEvent(event, deviceId) }
        }
}

/**
 * Pushes every prepared event batch in order and logs a warning when not every event
 * was reported as stored.
 *
 * @param batches Event payloads grouped into upload-sized arrays.
 * @param services Shared services containing the API client.
 * @param authToken Bearer token for the upload request.
 */
internal suspend fun pushAllEvents(
        batches: List<List<BluePushEvent>>,
        services: SocketServices,
        authToken: String
) {
        var successfulMessagesCounter = 0

        batches.forEach { events ->
                val response = services.apiService.pushEvents(BluePushEventsRequest(events), authToken)
                // A failed batch throws here, so later batches are not sent while earlier ones
                // stay uploaded.
                val success = response.successResultOtherWiseThrow()
                successfulMessagesCounter += success.storedEvents.size
        }

        // Compares stored events against all events sent. With no batches both sides are zero and
        // nothing is logged.
        if (successfulMessagesCounter != batches.sumOf { it.size }) {
                Log.w("Pushedevents","Some event logs have not been deployed")
        }
}

/**
 * Uploads the device system status using the provided authentication token.
 *
 * @param deviceId Device identifier.
 * @param status Aggregated system status.
 * @param services Shared services containing the API client.
 * @param authToken Bearer token for the upload request.
 */
internal suspend fun pushDeviceStatus(
        deviceId: String,
        status: BlueDeviceSystemStatus,
        services: SocketServices,
        authToken: String
) {
        services.apiService
                .pushDeviceSystemStatus(
                        BluePushDeviceSystemStatusRequest(
                                deviceId = deviceId,
                                systemStatus = status
                        ),
                        authToken
                )
                .successResultOtherWiseThrow()
}

/**
 * Dismisses the dialog if it is added, allowing state loss when the fragment manager
 * has already saved its state.
 */
internal fun BaseDialogFragment.dismissSafely() {
        // Checked first because parentFragmentManager throws when the fragment is not attached.
        if (!isAdded) return

        // A plain dismiss after the state is saved throws IllegalStateException, so the state-loss
        // variant is used instead.
        if (parentFragmentManager.isStateSaved) {
                dismissAllowingStateLoss()
        } else {
                dismiss()
        }
}

/**
 * Reads the OSS-SO configuration of the end node: first a minimal read revealing the
 * credential type, then, unless the credential is intervention media, the full
 * configuration read.
 *
 * @return Decoded OSS-SO configuration exposed by the end node.
 * @throws BlueError when the OSS-SO read flow fails or the payload cannot be decoded.
 */
internal fun BlueOss.readOssSoConfiguration(): BlueOssSoConfiguration {
        val minimalBuffer = ByteBuffer.allocateDirect(4096)
        blueOssSoReadConfiguration(minimalBuffer, OssReadScope.CredentialTypeOnly.value).toReturnCode().check()

        // parseDelimitedFrom reads only the length-prefixed message, so unused bytes left in the
        // fixed 4096-byte buffer are ignored. Any decode failure is reported as InvalidArguments.
        val minimalConfiguration: BlueOssSoConfiguration = try {
                BlueOssSoConfiguration.parseDelimitedFrom(
                        ByteArrayInputStream(
                                ByteArray(minimalBuffer.remaining()).also(minimalBuffer::get)
                        )
                )
        } catch (e: Throwable) {
                throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
        // For intervention media the minimal read is returned as is, and no full read is made.
        if (minimalConfiguration.info.credentialType.oss.credential == BlueOssSoCredentialTypeOssCredential.InterventionMedia) {
                return minimalConfiguration
        }

        val fullBuffer = ByteBuffer.allocateDirect(4096)
        blueOssSoReadConfiguration(fullBuffer, OssReadScope.All.value).toReturnCode().check()

        return try {
                BlueOssSoConfiguration.parseDelimitedFrom(
                        ByteArrayInputStream(
                                ByteArray(fullBuffer.remaining()).also(fullBuffer::get)
                        )
                )
        } catch (e: Throwable) {
                throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
}

/**
 * Finds the hardware type whose name matches this string, ignoring case.
 */
internal fun String.parseHardwareType(): BlueHardwareType? {
        return BlueHardwareType.entries.firstOrNull { it.name.equals(this, ignoreCase = true) }
}

/**
 * The helpers of this file for callers that reach them through DialogUtils.
 */
object DialogUtils {
        fun dismissSafely(dialog: LayoutDialogFragment) = dialog.dismissSafely()
        fun checkValidityStart(identity: BlueIdentity): Boolean = identity.checkValidityStart()
        fun checkValidityStart(credential: BlueAccessCredential): Boolean = credential.checkValidityStart()
        fun parseHardwareType(name: String): BlueHardwareType? = name.parseHardwareType()
        fun accessTypeOf(token: BlueSPToken?): BlueAccessType? = token?.resolveAccessType()
}

/** The SDK's dialog fragment. */
typealias BaseDialogFragment = LayoutDialogFragment

// The helpers above under the names and forms their other callers use
fun accessTypeOf(token: BlueSPToken?) = token?.resolveAccessType()
internal fun eventsForDevice(events: List<BlueEvent>, deviceId: String) = events.buildPushEventBatches(deviceId)
internal fun buildEvents(events: List<BlueEvent>, deviceId: String) = events.buildPushEventBatches(deviceId)

internal suspend fun uploadEvents(batches: List<List<BluePushEvent>>, services: SocketServices, authToken: String) =
        pushAllEvents(batches, services, authToken)

internal suspend fun syncEvents(batches: List<List<BluePushEvent>>, services: SocketServices, authToken: String) =
        pushAllEvents(batches, services, authToken)

internal suspend fun uploadDeviceSystemStatus(
        deviceId: String,
        status: BlueDeviceSystemStatus,
        services: SocketServices,
        authToken: String
) = pushDeviceStatus(deviceId, status, services, authToken)
