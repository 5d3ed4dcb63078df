/*
 * Runs commands on an OSS SO transponder over NFC and builds the default configuration and
 * provisioning messages for them. Each of the three execute functions follows the same steps. It
 * gets the NFC scanner from the Dagger component and initializes it if needed. It can show a
 * status dialog and wait for a tag. It then turns the tag into a BlueOss handle, reads the DESFire
 * storage extension, runs the caller's block, reports the outcome on the dialog and rethrows any
 * failure. The object-level isExecuting flag is shared by all three functions, and statusView is
 * used only by executeOssSoNfcWithStatus.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.Sdk
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOss
import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.nfc.NfcScannerService
import blueid.access.sdk.pb.BlueCore.*
import blueid.access.sdk.ui.NfcTransponderDialog
import blueid.access.sdk.ui.ResetToIdleAction
import blueid.access.sdk.ui.StopSessionAction
import blueid.access.sdk.utils.check
import blueid.access.sdk.utils.strings
import blueid.access.sdk.utils.toDirectBuffer
import blueid.access.sdk.utils.encodeMessage
import blueid.access.sdk.utils.toReturnCode
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

object OssSoNfcCommands {
/**
 * Tag polling makes at most 61 checks, with 500 ms between them, so a tag that never appears costs
 * 61 × 500 = 30,500 ms before the missing-tag error.
 */
private const val RETRY_COUNT = 61
private const val WAIT_TIME_MILLIS = 500L

/**
 * Set when executeOssSoNfcWithStatus shows a dialog. It is cleared on success with a key and on
 * every failure path of that function.
 */
private var statusView: NfcTransponderDialog? = null

/** The dialog of the running executeOssSoNfcWithStatus call, if any. */
val dialog: NfcTransponderDialog? get() = statusView
/**
 * Guards against a second dialog. While true, a call asking for a dialog skips both the dialog and
 * the polling and reads the current tag at once.
 */
private var isExecuting = false

private val nfcProvider: NfcScannerService
    get() = (Sdk.sdkComponent as DaggerSdkComponent).nfcProvider.get()
/**
 * Reads the scanner's initialized flag, so both checks in each execute function use the same
 * source.
 */
private val NfcScannerService.isInitialized: Boolean get() = initialized

/**
 * Builds a configuration valid until 2100-01-01 01:01:01 for site 1. It has extensions enabled, no
 * day IDs or time periods per schedule, and a single door entry: door 1, matched by door ID,
 * schedule 0, default-time access.
 */
fun createDefaultConfiguration(): BlueOssSoConfiguration {
    return BlueOssSoConfiguration.getDefaultInstance().toBuilder()
        .setData(
            BlueOssSoFileData.getDefaultInstance().toBuilder()
                .setValidity(BlueLocalTimestamp.getDefaultInstance().toBuilder().apply {
                    this.year = 2100
                    this.month = 1
                    this.date = 1
                    this.seconds = 1
                    this.minutes = 1
                    this.hours = 1
                }.build())
                .setSiteId(1)
                .setNumberOfDayIdsPerDTSchedule(0)
                .setNumberOfTimePeriodsPerDayId(0)
                .setHasExtensions(true)
                .addDoorInfoEntries(
                    BlueOssSoDoorInfo.getDefaultInstance().toBuilder().apply {
                        this.id = 1
                        this.accessBy = BlueOssSoDoorInfoAccessBy.DoorId
                        this.dtScheduleNumber = 0
                        this.accessType = BlueAccessType.DefaultTime
                    }.build()
                )
                .build()
        )
        .build()
}

/**
 * Shows the dialog only when showDialog is true and no other dialog run is active. Returns
 * whatever block returns. On failure it rethrows the original throwable after updating the dialog,
 * if there is one.
 */
suspend fun executeOssSoNfc(
    storage: BlueOssSoSettings?,
    block: suspend (BlueOss) -> Any?,
    getResultMessage: (Throwable) -> String? = { null },
    successMessage: String = "Provide msg",
    showDialog: Boolean
): Any? {
    // A mutable holder is handed to CancelOperationAction first, and the dialog is assigned into
    // it only afterwards. When no dialog is shown, element stays null and every dialog update
    // below is skipped.
    val statusDialog = Ref.ObjectRef<NfcTransponderDialog?>()
    try {
        val nfc = nfcProvider
        // Initialization is attempted once, then checked again. A scanner that still isn't ready
        // fails with InvalidState, and the scanner's statusMessage is put into the text.
        if (!nfc.isInitialized) {
            nfc.initialize()
        }
        if (!nfc.isInitialized) {
            throw BlueError(
                BlueReturnCode.InvalidState,
                "NFC not initialized so please call service init method first. Reason : ${nfc.statusMessage}"
            )
        }
        if (showDialog && !isExecuting) {
            isExecuting = true
            val dialog = NfcTransponderDialog(
                onCancel = CancelOperationAction(statusDialog, coroutineContext)
            )
            statusDialog.element = dialog
            dialog.showDialog()
            // Poll until a tag is presented or the attempts run out.
            for (attempt in 0 until RETRY_COUNT) {
                // Stops waiting as soon as the scanner reports a tag. If the attempts run out, the
                // code goes on anyway, and the null check on the tag below raises the error.
                if (nfc.tagStateFlow.value != null) {
                    break
                }
                delay(WAIT_TIME_MILLIS)
            }
        }
        // Puts the dialog back into its idle state on the UI thread before the transponder is
        // used.
        statusDialog.element?.let { NfcTransponderDialog.runOnUiThread(ResetToIdleAction(it)) }
        val tag = nfc.tagStateFlow.value
        val transponder = tag?.asBlueOss()
            ?: throw BlueError(BlueReturnCode.InvalidState, "NFC tag not connected")
        // Read the storage extension of the transponder before running the command.
        if (storage != null) {
            val data = storage.encodeMessage().toDirectBuffer()
            // The transponder type is always MifareDesfire. The result is converted by
            // toReturnCode and passed to check before block runs.
            transponder.blueOssSoGetStorageExt(BlueTransponderType.MifareDesfire.number, data, null)
                .toReturnCode().check()
        } else {
            transponder.blueOssSoGetStorageExt(BlueTransponderType.MifareDesfire.number, null, null)
                .toReturnCode().check()
        }
        val result = block(transponder)
        statusDialog.element?.success(successMessage)
        isExecuting = false
        return result

    } catch (throwable: Throwable) {
        // The flag is cleared first, so a failure never leaves later calls unable to show a
        // dialog.
        isExecuting = false
        // A Disconnected error gets the localized disconnected text, and getResultMessage is not
        // consulted.
        if (throwable is BlueError && throwable.returnCode == BlueReturnCode.Disconnected) {
            statusDialog.element?.error(strings.nfcTransponderDisconnected)
        } else {
            // getResultMessage can turn an expected failure into a message shown as success, while
            // the exception is still rethrown. If the mapper itself throws, its message is shown
            // as an error, but the original throwable is the one rethrown.
            val result = try {
                getResultMessage(throwable)
            } catch (innerThrowable: Throwable) {
                statusDialog.element?.error("Exception : ${innerThrowable.message ?: "Error while executing command"}")
                throw throwable
            }
            if (result != null) {
                statusDialog.element?.success(result)
            } else {
                // Falls back to generic text when the throwable has no message, for example
                // "Exception : Error while executing command".
                statusDialog.element?.error("Exception : ${throwable.message ?: "Error while executing command"}")
            }
        }
        throw throwable
    }
}

/**
 * Like executeOssSoNfc, but block returns a pair: an optional dialog message and the value to
 * return. key becomes the dialog's connected description, and cancelling goes through
 * CancelJobAction.
 */
suspend fun executeOssSoNfcPauseable(
    storage: BlueOssSoSettings?,
    block: suspend (BlueOss) -> Pair<String?, Any?>,
    getResultMessage: (Throwable) -> String? = { null },
    key: String,
    successMessage: String = "Provide msg",
    showDialog: Boolean,
    pauseable: Boolean = false
): Any? {
    var statusDialog: NfcTransponderDialog? = null
    try {
        val nfc = nfcProvider
        if (!nfc.isInitialized) {
            nfc.initialize()
        }
        if (!nfc.isInitialized) {
            throw BlueError(
                BlueReturnCode.InvalidState,
                "NFC not initialized so please call service init method first. Reason : ${nfc.statusMessage}"
            )
        }
        if (showDialog && !isExecuting) {
            isExecuting = true
            statusDialog = NfcTransponderDialog(
                connectedDescriptionMsg = key,
                onCancel = CancelJobAction(coroutineContext)
            )
            statusDialog.showDialog()
            // Poll until a tag is presented or the attempts run out.
            for (attempt in 0 until RETRY_COUNT) {
                if (nfc.tagStateFlow.value != null) {
                    break
                }
                delay(WAIT_TIME_MILLIS)
            }
        }
        statusDialog?.let { NfcTransponderDialog.runOnUiThread(ResetToIdleAction(it)) }
        val tag = nfc.tagStateFlow.value
        val transponder = tag?.asBlueOss()
            ?: throw BlueError(BlueReturnCode.InvalidState, "NFC tag not connected")
        // Read the storage extension of the transponder before running the command.
        if (storage != null) {
            val data = storage.encodeMessage().toDirectBuffer()
            transponder.blueOssSoGetStorageExt(BlueTransponderType.MifareDesfire.number, data, null)
                .toReturnCode().check()
        } else {
            transponder.blueOssSoGetStorageExt(BlueTransponderType.MifareDesfire.number, null, null)
                .toReturnCode().check()
        }

        val result = block(transponder)
        var message = successMessage
        // A non-null first element replaces successMessage. For example, ("Written", 5) shows
        // "Written" and returns 5.
        if (result.first != null) {
            message = result.first!!
        }
        // A pauseable run stops the dialog's session on the UI thread and shows no success text.
        if (pauseable) {
            statusDialog?.let { NfcTransponderDialog.runOnUiThread(StopSessionAction(it)) }
        } else {
            statusDialog?.success(message)
        }
        isExecuting = false
        return result.second

    } catch (throwable: Throwable) {
        isExecuting = false
        if (throwable is BlueError && throwable.returnCode == BlueReturnCode.Disconnected) {
            statusDialog?.error(strings.nfcTransponderDisconnected)
        } else {
            val result = try {
                getResultMessage(throwable)
            } catch (innerThrowable: Throwable) {
                statusDialog?.error("Exception : ${innerThrowable.message ?: "Error while executing command"}")
                throw throwable
            }
            if (result != null) {
                statusDialog?.success(result)
            } else {
                statusDialog?.error("Exception : ${throwable.message ?: "Error while executing command"}")
            }
        }
        throw throwable
    }
}

/**
 * Stores its dialog in statusView so it can be read through dialog. getResultMessage is required
 * here.
 */
suspend fun executeOssSoNfcWithStatus(
    storage: BlueOssSoSettings?,
    block: suspend (BlueOss) -> Any?,
    getResultMessage: (Throwable) -> String?,
    key: String?,
    showDialog: Boolean
): Any? {
    try {
        val nfc = nfcProvider
        if (!nfc.isInitialized) {
            nfc.initialize()
        }
        if (!nfc.isInitialized) {
            throw BlueError(
                BlueReturnCode.InvalidState,
                "NFC not initialized so please call service init method first. Reason : ${nfc.statusMessage}"
            )
        }
        if (showDialog && !isExecuting) {
            isExecuting = true
            val dialog = NfcTransponderDialog(
                onCancel = UserCancelAction(coroutineContext)
            )
            statusView = dialog
            dialog.showDialog()
            // Poll until a tag is presented or the attempts run out.
            for (attempt in 0 until RETRY_COUNT) {
                if (nfc.tagStateFlow.value != null) {
                    break
                }
                delay(WAIT_TIME_MILLIS)
            }
            // Unlike the other two functions, the idle reset happens only in the branch that
            // showed the dialog.
            statusView?.let { NfcTransponderDialog.runOnUiThread(ResetToIdleAction(it)) }
        }
        val tag = nfc.tagStateFlow.value
        val transponder = tag?.asBlueOss()
            ?: throw BlueError(BlueReturnCode.InvalidState, "NFC tag not connected")
        // Read the storage extension of the transponder before running the command.
        if (storage != null) {
            val data = storage.encodeMessage().toDirectBuffer()
            transponder.blueOssSoGetStorageExt(BlueTransponderType.MifareDesfire.number, data, null)
                .toReturnCode().check()
        } else {
            transponder.blueOssSoGetStorageExt(BlueTransponderType.MifareDesfire.number, null, null)
                .toReturnCode().check()
        }
        val result = block(transponder)
        // Without a message the dialog and the execution flag are left as they are.
        if (key == null) {
            return result
        }
        statusView?.success(key)
        isExecuting = false
        statusView = null
        return result

    } catch (throwable: Throwable) {
        // Every failure branch clears statusView and isExecuting after updating the dialog. The
        // next call can then show a new one.
        if (throwable is BlueError && throwable.returnCode == BlueReturnCode.Disconnected) {
            statusView?.error(strings.nfcTransponderDisconnected)
            statusView = null
            isExecuting = false
        } else {
            val result = try {
                getResultMessage(throwable)
            } catch (innerThrowable: Throwable) {
                // run is called on the nullable value itself, so the clearing inside still happens
                // when no dialog exists.
                statusView.run {
                    this?.error("Exception : ${innerThrowable.message ?: "Error while executing command"}")
                    statusView = null
                    isExecuting = false
                }
                throw throwable
            }
            if (result != null) {
                statusView?.success(result)
                statusView = null
                isExecuting = false
            } else {
                statusView.run {
                    this?.error("Exception : ${throwable.message ?: "Error while executing command"}")
                    statusView = null
                    isExecuting = false
                }
            }
        }
        throw throwable
    }
}

/**
 * Builds OSS provisioning data with either the InterventionMedia or the Standard credential type,
 * the given credential ID and the site. Any siteId of zero or below, for example 0, fails with
 * InvalidArguments before anything is built.
 */
fun createProvisioningData(
    interventionMedia: Boolean,
    credentialId: String,
    siteId: Int,
    storage: BlueOssSoProvisioningConfiguration?
): BlueOssSoProvisioningData {
    if (siteId > 0) {
        return BlueOssSoProvisioningData.getDefaultInstance().toBuilder()
            .setCredentialType(
                BlueOssSoCredentialType.getDefaultInstance().toBuilder()
                    .setTypeSource(BlueOssCredentialTypeSource.Oss)
                    .setOss(
                        BlueOssSoCredentialTypeOss.getDefaultInstance().toBuilder()
                            .setCredential(
                                if (interventionMedia) BlueOssSoCredentialTypeOssCredential.InterventionMedia
                                else BlueOssSoCredentialTypeOssCredential.Standard
                            ).build()
                    ).build()
            )
            .setCredentialId(
                BlueCredentialId.getDefaultInstance().toBuilder()
                    .setId(credentialId).build()
            )
            .setSiteId(siteId).apply {
                // The configuration is set only when storage is non-null. Otherwise the builder
                // keeps its default.
                storage?.run { this@apply.setConfiguration(storage) }
            }
            .build()
    } else {
        throw BlueError(BlueReturnCode.InvalidArguments, "Invalid site ID")
    }
}
}
