/*
 * Runs a firmware update as an ordered list of serial tasks on the SDK dispatcher. The steps fetch
 * a token, check and download the latest firmware, unzip it, switch the device into its
 * bootloader, find the DFU peripheral, flash the firmware over Nordic DFU and wait for a restart.
 * The step actions receive this instance and call back into its helpers. update(device, path)
 * suspends until DfuResultListener resumes it. The listener reads currentTask to report progress,
 * and dfuController keeps the handle of the running DFU service.
 */
package blueid.access.sdk.commands.access

import android.content.Context
import android.net.Uri
import blueid.access.sdk.BlueTerminal
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.DeviceCommand
import blueid.access.sdk.data.SerialTask
import blueid.access.sdk.data.SerialTaskRunner
import blueid.access.sdk.dfu.BlueDFUService
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.BlueLatestFirmwareResult
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.SendOptionalMessageCommand
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.ui.showProgressSheet
import blueid.access.sdk.utils.I18nHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withContext
import no.nordicsemi.android.dfu.DfuServiceController
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper
import no.nordicsemi.android.kotlin.ble.core.BleDevice
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Hauptklasse für den vollständigen Firmware-Update-Prozess
 */
internal class FirmwareUpdater(val context: Context, val sdkService: SocketServices) {
    /**
     * Set by update(device, path) when the DFU service starts; stays null until then.
     */
    var dfuController: DfuServiceController? = null
    /**
     * DfuResultListener writes progress into this task's progressFlow; while it is null, progress
     * reports are ignored.
     */
    var currentTask: SerialTask? = null

    companion object {
        private val TAG = FirmwareUpdater::class.simpleName
    }
    suspend fun update(entity: BlueAccessIdentityEntity, deviceAddress: String, testMode: Boolean? = false) {
        withContext(sdkService.dispatcher) {
                // Cached scanner state for this address is reset before any task is built.
                sdkService.scannerService.resetCache(deviceAddress)
                val localized = I18nHolder.i18n;
                // The runner receives the tasks in this order. Only UpdateFirmware starts with
                // progress 0 and has an abort action.
                val tasks = listOf(
                    SerialTask(
                        taskId = FirmwareOperation.GetAuthenticationToken,
                        taskName = localized.getGetAuthenticationTokenTaskLabel(),
                        action = IdentityEntityLambda(this@FirmwareUpdater,entity)::invoke
                    ),
                    SerialTask(
                        taskId = FirmwareOperation.CheckLatestFirmware,
                        taskName = localized.getDfuCheckLatestFWLabel(),
                        action =  LatestFirmwareRequestLambda(this@FirmwareUpdater,deviceAddress)
                    ) ,
                    SerialTask(
                        taskId = FirmwareOperation.DownloadLatestFirmware,
                        taskName = localized.getDfuDownloadLatestFWLabel(),
                        action = FirmwareDownloadLambda(this@FirmwareUpdater,testMode)
                    ),
                    SerialTask(
                        taskId = FirmwareOperation.PrepareUpdate,
                        taskName = localized.getDfuPrepareUpdateLabel(),
                        action = PrepareUpdateLambda(this@FirmwareUpdater)
                    ),
                    SerialTask(
                        taskId = FirmwareOperation.StartBootloader,
                        taskName = localized.getDfuStartBootloaderLabel(),
                        action = StartBootloaderLambda(this@FirmwareUpdater,entity,deviceAddress)
                    ),
                    SerialTask(
                        taskId = FirmwareOperation.FindDfuPeripheral,
                        taskName = localized.getDfuInitializationLabel(),
                        action = FindDfuPeripheralAction(this@FirmwareUpdater, deviceAddress)
                        ),
                    SerialTask(
                        taskId = FirmwareOperation.UpdateFirmware,
                        taskName = localized.getDfuUpdateFWLabel(),
                        progress = 0f,
                        action = UpdateFirmwareAction(this@FirmwareUpdater,testMode),
                        onAbort = AbortDfuAction(this@FirmwareUpdater)
                    ),
                    SerialTask(
                        taskId = FirmwareOperation.WaitRestart,
                        taskName = localized.getWaitForDeviceToRestartTaskLabel(),
                        action = ScanDeviceAction(deviceAddress)

                    )
                    )
               val runner = SerialTaskRunner(sdkService,tasks)
                // The runner is handed to the progress sheet together with the in-progress, failed
                // and completed titles.
                showProgressSheet(localized.getDfuInProgressTitle(),localized.getDfuFailedTitle(),localized.getDfuCompletedTitle(),runner, false)
        }
    }

    /**
     * Only testMode == true selects the test version; false and null both select production.
     * Missing data yields "?", e.g. testMode null with production == null returns "?".
     */
    fun getFirmwareVersion(result: BlueLatestFirmwareResult, testMode: Boolean?): String {
        return if (testMode == true) {
            result.test?.testVersion?.toString() ?: "?"
        } else {
            result.production?.version?.toString() ?: "?"
        }
    }

    /**
     * A blocking call on the caller's thread with a fresh client. On success the body stream is
     * returned still open and the caller owns it; a null body returns null. A non-success status
     * closes the response and throws SdkNetworkError.
     */
    fun downloadLatestFirmware(url: String): InputStream? {
        val response = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()
        if (response.isSuccessful) {
            return response.body?.byteStream()
        }
        response.close()
        throw BlueError(BlueCore.BlueReturnCode.SdkNetworkError)
    }

    /**
     * Extracts the downloaded package into a temporary directory and returns the path of the DFU application archive.
     */
    fun prepareUpdate(zip: InputStream): Path {
        // Each call creates a new temporary directory, and nothing here deletes it.
        val outputDir = Files.createTempDirectory("extracted_package")
        val targetDir = outputDir.toFile()
        val buffer = ByteArray(1024)
        ZipInputStream(zip).use { zipStream ->
            var entry = zipStream.nextEntry
            while (entry != null) {
                // Entry names are resolved under the target directory. A name such as "../x"
                // canonicalizes outside it and is rejected below.
                val file = File(targetDir, entry.name)
                // Reject entries that would be written outside the extraction directory
                if (!file.canonicalPath.startsWith(targetDir.canonicalPath + File.separator)) {
                    throw IOException("Invalid zip entry")
                }
                FileOutputStream(file).use { output ->
                    var read = zipStream.read(buffer)
                    // read returns -1 at the end of the current entry, which ends the copy loop.
                    while (read > 0) {
                        output.write(buffer, 0, read)
                        read = zipStream.read(buffer)
                    }
                }
                zipStream.closeEntry()
                entry = zipStream.nextEntry
            }
        }
        // Only the archive with this fixed name is passed on; other extracted files stay in the
        // temporary directory.
        return outputDir.resolve("dfu_application.zip")
    }

    suspend fun startBootloader(identityId: String, deviceId: String) {
        // Sends the start-bootloader device command for this identity through BlueTerminal, with
        // no optional payload.
        BlueTerminal.runTerminal(deviceId, 30L, SendOptionalMessageCommand(identityId, DeviceCommand.startBootloader.id, null))
    }

    /**
     * Delegates the search for the device in DFU mode to the DFU peripheral service.
     */
    suspend fun findPeripheral() = sdkService.dfuPeripheralService.scan()

    /**
     * Suspends until DfuResultListener resumes the continuation. A failure while the DFU run is
     * being set up resumes it with that exception instead.
     */
    suspend fun update(device: BleDevice, path: Path) = suspendCoroutine<Unit> { continuation ->
        try {
            val listener = DfuResultListener(this, continuation)
            sdkService.logger.info("DFU", "Device: ${device.address}, ${device.name}")
            val initiator = DfuServiceInitiator(device.address)
            initiator.setDeviceName(device.name)
            initiator.setForeground(true)
            // Waits 300 ms before creating each data object, and the retry count lets the DFU
            // service try again up to 3 times.
            initiator.setPrepareDataObjectDelay(300L)
            // No separate init file is given, so the DFU service reads the init packet from the
            // zip.
            initiator.setZip(Uri.fromFile(path.toFile()), null)
            initiator.setNumberOfRetries(3)
            initiator.setDisableNotification(true)
            // The controller is kept on the instance so that other code can reach the running DFU
            // service.
            dfuController = initiator.start(context, BlueDFUService::class.java)
            DfuServiceListenerHelper.registerProgressListener(context, listener)
        } catch (e: Exception) {
            continuation.resumeWithException(e)
        }
    }
}
