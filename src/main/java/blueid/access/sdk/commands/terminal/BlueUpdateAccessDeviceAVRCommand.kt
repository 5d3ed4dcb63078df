/*
 * Runs an AVR firmware update on an access device and supplies the steps that update needs:
 * downloading the image, splitting it into terminal requests, uploading it and sending the closing
 * message. The command's run takes an identity and a device address and hands both, with this
 * command, to UpdateAvrFlow on the SDK dispatcher. updateAVR turns the callback-style
 * AvrUploadContinuation into a suspending call that yields a Result instead of throwing.
 * prepareAVRCommands must run before the blocks are sent, because on a fresh update it is what
 * issues PrepareTarget.
 */
package blueid.access.sdk.commands.terminal

import blueid.access.sdk.BlueAccessCommand
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.commands.access.parseArgument
import blueid.access.sdk.core.AvrUpdateAction
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.CoreDefaults
import blueid.access.sdk.core.PrepareTarget
import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.pb.BlueSystem
import blueid.access.sdk.services.SocketServices
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class BlueUpdateAccessDeviceAVRCommand(sdkService: SocketServices) :
    BlueAccessCommand(sdkService) {

    internal var deviceData: SerialTask? = null

    private suspend fun runUpgradeAVR(identityId: String, deviceAddress: String): Any? {
        return withContext(sdkService.dispatcher) { UpdateAvrFlow(this@BlueUpdateAccessDeviceAVRCommand, deviceAddress, identityId).run() }
    }

    /**
     * Buffers the whole download in memory, 4096 bytes at a time, and returns it as one array; the
     * stream is closed by use on success and closed explicitly before throwing on an empty body.
     */
    internal suspend fun downloadAVRData(updateUrl: String): ByteArray {

        val responseBody = sdkService.apiService.downloadAVRFile(updateUrl)
        // An unknown length (-1, a chunked download) is read to its end; only an empty file fails.
        if (responseBody.contentLength() != 0L) {
            responseBody.byteStream().use { inStream ->
                val outStream = ByteArrayOutputStream()
                val buffer = ByteArray(4096) // You can adjust the buffer size as needed
                var bytesRead: Int

                while (inStream.read(buffer).also { bytesRead = it } != -1) {
                    outStream.write(buffer, 0, bytesRead)
                }
                return outStream.toByteArray()
            }
        } else {
            responseBody.close()
            throw Exception("Could not download file")
        }
    }

    internal suspend fun updateAVR(
        identityId: String,
        deviceId: String,
        avrData: ByteArray,
        info: BlueSystem.BlueSystemAVRInfo
    ): Result<Unit> = suspendCancellableCoroutine { continuation ->

        CoroutineScope(continuation.context).launch {
            try {

                // The upload resumes the continuation when the device has taken every block.
                AvrUploadContinuation(this@BlueUpdateAccessDeviceAVRCommand, identityId, deviceId, avrData, info, continuation).run()
            } catch (updateError: BlueError) {

                sdkService.logger.warn(
                    "AVR",
                    "{$updateError} -------------------",
                    // An SDK error is reported to the server; BlueError carries no flag of its own.
                    true
                )

                continuation.resume(Result.failure(updateError))

            } catch (updateError: Exception) {

                sdkService.logger.warn(
                    "AVR",
                    "{$updateError} -------------------",
                    false
                )

                continuation.resume(Result.failure(updateError))
            }
        }
    }


    /**
     * Tells the device the AVR transfer is complete by sending the avrEnd message with its own
     * timeout and no payload.
     */
    internal suspend fun finishAVRUpdate(identityId: String, deviceId: String) {
        BlueTerminal.runTerminal(
            deviceId,
            CoreDefaults.avrEnd.timeout,
            SendOptionalMessageCommand(identityId, CoreDefaults.avrEnd.id, null)
        )
    }

    internal suspend fun prepareAVRCommands(
        identityId: String,
        deviceId: String,
        avrData: ByteArray,
        info: BlueSystem.BlueSystemAVRInfo
    ): List<BlueTerminalRequest> {
        val avrDoAction = AvrUpdateAction.instance
        val avrBeginAction = PrepareTarget
        var fileByteArray = avrData

        // A resume needs the protobuf field to be present and positive; a missing or zero
        // bytesWritten starts over from the first byte.
        val continueUpdate = info.hasBytesWritten() && info.bytesWritten > 0
        if (continueUpdate) {
            sdkService.logger.info(TAG, "-----> Resuming AVR Upgrade")
            // Drops the bytes the device already holds, so 4000 bytes with bytesWritten 1792 leave
            // 2208 to send; if bytesWritten equals the size, nothing remains and the list comes
            // back empty.
            fileByteArray = avrData.copyOfRange(info.bytesWritten, avrData.size)
        } else {
            sdkService.logger.info(
                TAG,
                "-----> Initiating a new AVR Upgrade"
            )
        }

        val blockSize = 1792

        // Split the firmware image into blocks of at most blockSize bytes
        val chunks = ArrayList<ByteArray>()
        var offset = 0
        while (offset < fileByteArray.size) {
            // The last block is cut short at the end of the array: 4000 bytes give blocks of 1792,
            // 1792 and 416.
            chunks.add(fileByteArray.copyOfRange(offset, (offset + blockSize).coerceAtMost(fileByteArray.size)))
            offset += blockSize
        }

        val commands = chunks.map { byteChunk ->
            BlueTerminalRequest(
                action = avrDoAction.name,
                data = byteChunk
            )
        }

        // PrepareTarget is sent only on a fresh start, before the list is returned, so a resumed
        // upload continues without re-preparing the target.
        if (!continueUpdate) {
            BlueTerminal.runTerminal(
                deviceId,
                avrBeginAction.timeout,
                SendOptionalMessageCommand(identityId, avrBeginAction.name, null)
            )
        }

        return commands
    }

    /**
     * arg1 is the identity id and arg2 the device address; arg3 is not read.
     */
    override suspend fun run(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        val identityId: String = parseArgument(arg1)
        val deviceAddress: String = parseArgument(arg2)
        return runUpgradeAVR(identityId, deviceAddress)
    }

    companion object {
        val TAG = BlueUpdateAccessDeviceAVRCommand::class.java.simpleName
    }

}
