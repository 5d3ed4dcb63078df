/*
 * Registers every SDK command under a string name and runs them from that name, plus helpers for
 * terminal requests to a single access device. All command objects are built once, when the object
 * is first used, from the service, application context and Dagger component held by Sdk, so Sdk
 * must have set those up beforehand. blueRunCommand looks a name up in the map, wraps the command
 * in a coroutine task and posts it to the shared task queue, and each failure path (not
 * initialized, unknown name, queue refusing the task) goes to the caller's completion instead. The
 * blueTerminalRun family wraps BlueTerminal.blueTerminalRun: it sends one action, with an optional
 * encoded protobuf payload, and can decode the reply into a requested message type.
 */
package blueid.access.sdk

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import blueid.access.sdk.commands.access.BlueAccessAddIdentityCommand
import blueid.access.sdk.commands.access.BlueAccessClaimIdentityCommand
import blueid.access.sdk.commands.access.BlueAccessGetIdentitiesCommand
import blueid.access.sdk.commands.access.BlueAccessGetIdentityCommand
import blueid.access.sdk.commands.access.BlueAccessGetObjectsCommand
import blueid.access.sdk.commands.access.BlueAccessGetWritableIdentitiesCommand
import blueid.access.sdk.commands.access.BlueAccessListDevicesCommand
import blueid.access.sdk.commands.access.BlueAccessPingUnclaimedDeviceCommand
import blueid.access.sdk.commands.access.BlueAccessSynchronizeDeviceCommand
import blueid.access.sdk.commands.access.BlueClaimAccessDeviceCommand
import blueid.access.sdk.commands.access.BlueProvisioningCommand
import blueid.access.sdk.commands.access.BlueUnclaimAccessDeviceCommand
import blueid.access.sdk.commands.access.BlueUpdateAccessDeviceFirmwareCommand
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentitiesCommand
import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentityCommand
import blueid.access.sdk.commands.onshot.BlueClearDataCommand
import blueid.access.sdk.commands.onshot.BlueFormatOssSoCredentialCommand
import blueid.access.sdk.commands.onshot.BlueOssSidFormatCommand
import blueid.access.sdk.commands.onshot.BlueOssSidGetStorageProfileCommand
import blueid.access.sdk.commands.onshot.BlueOssSidIsProvisionedCommand
import blueid.access.sdk.commands.onshot.BlueOssSidProvisionCommand
import blueid.access.sdk.commands.onshot.BlueOssSidReadConfigurationCommand
import blueid.access.sdk.commands.onshot.BlueOssSidUnprovisionCommand
import blueid.access.sdk.commands.onshot.BlueOssSoCreateStandardProvisioningDataCommand
import blueid.access.sdk.commands.onshot.BlueOssSoFormatCommand
import blueid.access.sdk.commands.onshot.BlueOssSoGetStorageProfileCommand
import blueid.access.sdk.commands.onshot.BlueOssSoIsProvisionedCommand
import blueid.access.sdk.commands.onshot.BlueOssSoProvisionCommand
import blueid.access.sdk.commands.onshot.BlueOssSoReadConfigurationCommand
import blueid.access.sdk.commands.onshot.BlueOssSoUnprovisionCommand
import blueid.access.sdk.commands.onshot.BlueOssSoUpdateConfigurationCommand
import blueid.access.sdk.commands.onshot.BlueReadOssSoCredentialCommand
import blueid.access.sdk.commands.onshot.BlueRefreshOssSoCredentialCommand
import blueid.access.sdk.commands.onshot.BlueRefreshOssSoCredentialsCommand
import blueid.access.sdk.commands.onshot.BlueWriteOssSoCredentialCommand
import blueid.access.sdk.commands.onshot.GetRemainingMemory
import blueid.access.sdk.commands.onshot.InitCommand
import blueid.access.sdk.commands.onshot.NfcMobileProvisionCommand
import blueid.access.sdk.commands.onshot.NfcToggleCommand
import blueid.access.sdk.commands.onshot.OssProvisionCommand
import blueid.access.sdk.commands.onshot.OssSidProvisioningCommand
import blueid.access.sdk.commands.onshot.ReleaseCommand
import blueid.access.sdk.commands.onshot.SetSentryLoggingCommand
import blueid.access.sdk.commands.onshot.TestEncodeDecodeCommand
import blueid.access.sdk.commands.access.BlueCheckIfAVRUpdateAvailableCommand
import blueid.access.sdk.commands.terminal.BlueClearBlacklistCommand
import blueid.access.sdk.commands.terminal.BlueClearEventLogCommand
import blueid.access.sdk.commands.terminal.BlueClearSystemLogCommand
import blueid.access.sdk.commands.terminal.BlueGetSystemStatusCommand
import blueid.access.sdk.commands.terminal.BlueUpdateAccessDeviceAVRCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.data.BlueTerminalRequest
import blueid.access.sdk.data.BlueTerminalResult
import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.TaskQueue
import com.google.protobuf.Message
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * The object keeps the context from Sdk.appContext in a static field for the life of the process,
 * which is what this lint warning flags.
 */
@SuppressLint("StaticFieldLeak")
object BlueCommands {
    /**
     * These three values are read only once, at object initialization, so later changes in Sdk are
     * not seen here.
     */
    private val sdkService = Sdk.sdkService
    private val context = Sdk.appContext
    /**
     * The cast to the generated Dagger class gives access to the provider fields used below; a
     * component of any other class fails this cast and object initialization with it.
     */
    private val sdkComponent = Sdk.sdkComponent as DaggerSdkComponent

    /**
     * Initialize and release are the only names blueRunCommand accepts before Sdk reports it is
     * initialized.
     */
    val initialize = InitCommand()
    val enableBlueLogging = SetSentryLoggingCommand()
    val release: Command = ReleaseCommand()
    val ossSoCreateMobile = NfcMobileProvisionCommand()

    val ossSoFormat = BlueOssSoFormatCommand()
    val ossSoGetStorageProfile = BlueOssSoGetStorageProfileCommand()
    val ossSoCreateStandardProvisioningData = BlueOssSoCreateStandardProvisioningDataCommand()
    val ossSoCreateInterventionProvisioningData = OssProvisionCommand()
    val ossSoIsProvisioned = BlueOssSoIsProvisionedCommand()
    val ossSoProvision = BlueOssSoProvisionCommand()
    val ossSoUnprovision = BlueOssSoUnprovisionCommand()
    /**
     * Unlike its neighbours, this command gets only the service's logger, not the whole service.
     */
    val ossSoReadConfiguration = BlueOssSoReadConfigurationCommand(sdkService.logger)
    val ossSoUpdateConfiguration = BlueOssSoUpdateConfigurationCommand()
    val readOssSoCredential = BlueReadOssSoCredentialCommand(sdkService)
    internal val writeOssSoCredential = BlueWriteOssSoCredentialCommand(sdkService)
    val refreshOssSoCredential = BlueRefreshOssSoCredentialCommand(sdkService)
    val refreshOssSoCredentials = BlueRefreshOssSoCredentialsCommand(sdkService)
    val formatOssSoCredential = BlueFormatOssSoCredentialCommand(sdkService)

    val ossSidCreateMobile = OssSidProvisioningCommand()
    val ossSidFormat = BlueOssSidFormatCommand()
    val ossSidGetStorageProfile = BlueOssSidGetStorageProfileCommand()
    val ossSidCreateProvisioningData = BlueOssSoCreateStandardProvisioningDataCommand()
    val ossSidIsProvisioned = BlueOssSidIsProvisionedCommand()
    val ossSidProvision = BlueOssSidProvisionCommand()
    val ossSidUnprovision = BlueOssSidUnprovisionCommand()
    val ossSidReadConfiguration = BlueOssSidReadConfigurationCommand()

    val test = TestEncodeDecodeCommand()

    /**
     * Each provider-backed command is fetched once here and the same instance is kept in the field
     * and in the name map.
     */
    val checkAccessType = sdkComponent.checkAccessTypeProvider.get()
    val tryAccessDevice = sdkComponent.tryAccessDeviceProvider.get()
    internal val addIdentity = BlueAccessAddIdentityCommand(sdkService)
    val synchronizeIdentity = BlueAccessSynchronizeIdentityCommand(sdkService)
    /**
     * Exposed under the same UNSAFE_clearData key in the name map, so callers reach it by that
     * exact string.
     */
    val UNSAFE_clearData = BlueClearDataCommand(sdkService)
    val synchronizeIdentities = BlueAccessSynchronizeIdentitiesCommand(sdkService)
    internal val claimIdentity = BlueAccessClaimIdentityCommand(sdkService)
    internal val getIdentities = BlueAccessGetIdentitiesCommand(sdkService)
    internal val getIdentity = BlueAccessGetIdentityCommand(sdkService)
    val getAccessObjects = BlueAccessGetObjectsCommand(sdkService)
    val listAccessDevices = BlueAccessListDevicesCommand(sdkService)
    val synchronizeAccessDevice = BlueAccessSynchronizeDeviceCommand(sdkService)
    internal val controlNfcFeature = NfcToggleCommand(sdkService)
    val claimAccessDevice = BlueClaimAccessDeviceCommand(sdkService)
    val pingUnclaimedAccessDevice = BlueAccessPingUnclaimedDeviceCommand(sdkService)
    val unclaimAccessDevice = BlueUnclaimAccessDeviceCommand(sdkService)
    val getWritableIdentities = BlueAccessGetWritableIdentitiesCommand(sdkService)
    val getSystemStatus = BlueGetSystemStatusCommand(sdkService)
    /**
     * This command takes the context as well as the service, unlike the other device commands.
     */
    val updateAccessDeviceFirmware = BlueUpdateAccessDeviceFirmwareCommand(context, sdkService)

    /**
     * Builds the app details settings screen for this package, with the package name as a
     * "package:" URI. FLAG_ACTIVITY_NEW_TASK is set because Android requires it when an activity
     * is started from a context that is not an activity.
     */
    val openAppSettingCommand: StartActivityCommand = run {
        val uri = Uri.parse("package:" + context.packageName)
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = uri
        StartActivityCommand(context, intent)
    }
    /**
     * Opens the system Bluetooth settings screen through the same StartActivityCommand wrapper.
     */
    val openDeviceBluetoothSettingScreen: StartActivityCommand =
        StartActivityCommand(context, Intent().setAction(Settings.ACTION_BLUETOOTH_SETTINGS))

    val versionInfo = sdkComponent.versionInfoProvider.get()
    val isBluetoothActive = sdkComponent.isBluetoothActiveProvider.get()
    val startScanning = sdkComponent.startScanningProvider.get()
    val stopScanning = sdkComponent.stopScanningProvider.get()
    val isScanningActive = sdkComponent.isScanningActiveProvider.get()
    val isNfcActive = sdkComponent.isNfcActiveProvider.get()
    val readTransponderId = sdkComponent.readTransponderIdProvider.get()
    val checkBluetoothPermissions = sdkComponent.checkBluetoothPermissionsProvider.get()

    /**
     * These three are object declarations, referenced directly rather than constructed.
     */
    val clearBlacklist = BlueClearBlacklistCommand
    val clearEventLog = BlueClearEventLogCommand
    val clearSystemLog = BlueClearSystemLogCommand

    val openAppSettings = sdkComponent.openAppSettingsProvider.get()
    val checkIfNfcCardConnected = sdkComponent.checkIfNfcCardConnectedProvider.get()
    val kioskRefreshTransponder = sdkComponent.kioskRefreshTransponderProvider.get()
    val provisioningNGDevice = BlueProvisioningCommand(sdkService)
    val updateAvr = BlueUpdateAccessDeviceAVRCommand(sdkService)
    val checkIfAVRUpdateAvailableCommand = BlueCheckIfAVRUpdateAvailableCommand(sdkService)
    /**
     * remainingMemory, like openAppSettingCommand, is not in the name map, so blueRunCommand
     * cannot reach it.
     */
    internal val remainingMemory = GetRemainingMemory(sdkService)
    val nearByActivate = sdkComponent.nearbyStartProvider.get()
    val nearByDeactivate = sdkComponent.nearbyStopProvider.get()

    /**
     * Maps the public command names to the instances above; blueRunCommand can only run what is
     * listed here. Keys need not match field names: checkBluetoothPermissions is registered as
     * "checkBluetoothPermission", and callers must send the key.
     */
    private val commandsByName = mapOf(
        "initialize" to initialize,
        "enableBlueLogging" to enableBlueLogging,
        "release" to release,
        "test" to test,
        "versionInfo" to versionInfo,

        "isBluetoothActive" to isBluetoothActive,
        "startScanning" to startScanning,
        "stopScanning" to stopScanning,
        "isScanningActive" to isScanningActive,
        "isNfcActive" to isNfcActive,

        "readTransponderId" to readTransponderId,
        "checkBluetoothPermission" to checkBluetoothPermissions,

        "ossSoCreateMobile" to ossSoCreateMobile,
        "ossSoFormat" to ossSoFormat,
        "ossSoGetStorageProfile" to ossSoGetStorageProfile,
        "ossSoCreateStandardProvisioningData" to ossSoCreateStandardProvisioningData,
        "ossSoCreateInterventionProvisioningData" to ossSoCreateInterventionProvisioningData,
        "ossSoIsProvisioned" to ossSoIsProvisioned,
        "ossSoProvision" to ossSoProvision,
        "ossSoUnprovision" to ossSoUnprovision,
        "ossSoReadConfiguration" to ossSoReadConfiguration,
        "ossSoUpdateConfiguration" to ossSoUpdateConfiguration,
        "readOssSoCredential" to readOssSoCredential,
        "writeOssSoCredential" to writeOssSoCredential,
        "refreshOssSoCredential" to refreshOssSoCredential,
        "refreshOssSoCredentials" to refreshOssSoCredentials,
        "formatOssSoCredential" to formatOssSoCredential,

        "ossSidCreateMobile" to ossSidCreateMobile,
        "ossSidFormat" to ossSidFormat,
        "ossSidGetStorageProfile" to ossSidGetStorageProfile,
        "ossSidCreateProvisioningData" to ossSidCreateProvisioningData,
        "ossSidIsProvisioned" to ossSidIsProvisioned,
        "ossSidProvision" to ossSidProvision,
        "ossSidUnprovision" to ossSidUnprovision,
        "ossSidReadConfiguration" to ossSidReadConfiguration,

        "checkAccessType" to checkAccessType,
        "tryAccessDevice" to tryAccessDevice,
        "addIdentity" to addIdentity,
        "claimIdentity" to claimIdentity,
        "getIdentities" to getIdentities,
        "getIdentity" to getIdentity,
        "synchronizeIdentity" to synchronizeIdentity,
        "synchronizeIdentities" to synchronizeIdentities,
        "listAccessDevices" to listAccessDevices,
        "synchronizeAccessDevice" to synchronizeAccessDevice,
        "getAccessObjects" to getAccessObjects,
        "claimAccessDevice" to claimAccessDevice,
        "pingUnclaimedAccessDevice" to pingUnclaimedAccessDevice,
        "unclaimAccessDevice" to unclaimAccessDevice,
        "getWritableIdentities" to getWritableIdentities,

        "clearBlacklist" to clearBlacklist,
        "clearEventLog" to clearEventLog,
        "clearSystemLog" to clearSystemLog,
        "getSystemStatus" to getSystemStatus,

        "openAppSettings" to openAppSettings,
        "updateAccessDeviceFirmware" to updateAccessDeviceFirmware,
        "UNSAFE_clearData" to UNSAFE_clearData,
        "openDeviceBluetoothSettingScreen" to openDeviceBluetoothSettingScreen,

        "checkIfNfcCardConnected" to checkIfNfcCardConnected,
        "kioskRefreshTransponder" to kioskRefreshTransponder,
        "controlNfcFeature" to controlNfcFeature,
        "provisioningNGDevice" to provisioningNGDevice,
        "updateAvr" to updateAvr,
        "checkIfAVRUpdateAvailableCommand" to checkIfAVRUpdateAvailableCommand,
        "nearByActivate" to nearByActivate,
        "nearByDeactivate" to nearByDeactivate
    )

    /**
     * Every command and terminal task from this object is posted to this shared queue taken from
     * Sdk.
     */
    private val taskQueue: TaskQueue = Sdk.taskQueue

    /**
     * Builds a request for a terminal action; a message payload is encoded with I18nHolder.encode,
     * and with no message the request uses the data default of BlueTerminalRequest.
     */
    fun toTerminalRequest(action: String, data: Message? = null): BlueTerminalRequest {
        if (data != null) {
            return BlueTerminalRequest(action = action, data = I18nHolder.encode(data))
        }
        return BlueTerminalRequest(action = action)
    }

    /**
     * Sends one action with no payload to a device and decodes the reply into ResultType. A null
     * timeout falls back to 30 seconds, so timeoutSeconds = null behaves like the default.
     */
    suspend inline fun <reified ResultType : Message> blueTerminalRun(
        identityId: String,
        deviceId: String,
        action: String,
        timeoutSeconds: Long? = 30,
    ) = BlueTerminal.blueTerminalRun(
        identityId = identityId,
        deviceId = deviceId,
        timeoutSeconds = timeoutSeconds ?: 30
    ) {
        // The device for this call is supplied by BlueTerminal.blueTerminalRun as the lambda
        // argument it.
        val results =
            BlueTerminal.sendTerminalCommand(
                device = it,
                identityId = identityId,
                action = action,
                data = null
            )
        // A null reply means no result bytes came back, which is reported as InvalidState rather
        // than decoded.
        if (results == null) {
            throw BlueError(code = BlueCore.BlueReturnCode.InvalidState, message = " While executing terminal command")
        }
        // reified lets the concrete message class be read at run time, which the reflective lookup
        // below needs.
        val type = ResultType::class
        try {
            // Looks up the static parseDelimitedFrom(InputStream) that generated protobuf message
            // classes provide; it reads a varint length prefix followed by that many message
            // bytes.
            val m =
                type.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
            // The static method is invoked with a null receiver, and the return labels the value
            // as the result of the blueTerminalRun lambda.
            return@blueTerminalRun m.invoke(null, ByteArrayInputStream(results)) as ResultType
        } catch (e: Throwable) {
            // Any failure here, from a missing method to malformed reply bytes, becomes
            // InvalidArguments with a fixed message; the original exception is not kept.
            throw BlueError(code = BlueCore.BlueReturnCode.InvalidArguments, message = "Error decoding message")
        }
    }

    /**
     * Same sending path as blueTerminalRun but with no decoding: a null or non-empty reply is
     * treated alike and nothing is returned to the caller.
     */
    suspend inline fun blueTerminalRunVoid(
        identityId: String,
        deviceId: String,
        action: String,
        timeoutSeconds: Long? = 30,
    ) = BlueTerminal.blueTerminalRun(
        identityId = identityId,
        deviceId = deviceId,
        timeoutSeconds = timeoutSeconds ?: 30
    ) {
        // do not test and throw if results are null => "void" expected
        val results =
            BlueTerminal.sendTerminalCommand(
                device = it,
                identityId = identityId,
                action = action,
                data = null
            )
    }

    /**
     * Payload variant of blueTerminalRun: data is encoded with I18nHolder.encode before sending.
     * Here the timeout is non-null with a 30-second default and is passed on unchanged.
     */
    suspend inline fun <DataType : Message, reified ResultType : Message> blueTerminalRun(
        identityId: String,
        deviceId: String,
        timeoutSeconds: Long = 30,
        action: String,
        data: DataType
    ): ResultType {
        return BlueTerminal.blueTerminalRun(
            identityId = identityId,
            deviceId = deviceId,
            timeoutSeconds = timeoutSeconds
        ) {
            // The payload is encoded inside the lambda, each time BlueTerminal runs it.
            val results =
                BlueTerminal.sendTerminalCommand(
                    device = it,
                    identityId = identityId,
                    action = action,
                    data = I18nHolder.encode(data)
                )
            // As in the payload-free variant, a missing reply is InvalidState and is never passed
            // to the decoder.
            if (results == null) {
                throw BlueError(code = BlueCore.BlueReturnCode.InvalidState, message = " While executing terminal command")
            }
            val type = ResultType::class
            try {
                // Same reflective lookup of the static parseDelimitedFrom(InputStream) on the
                // requested message class.
                val m = type.java.getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                // This cast is the last expression of the lambda, so its value is what
                // blueTerminalRun returns and this function passes on.
                m.invoke(null, ByteArrayInputStream(results)) as ResultType
            } catch (e: Throwable) {
                // Decoding and reflection failures are both reported as InvalidArguments, without
                // the underlying exception.
                throw BlueError(code = BlueCore.BlueReturnCode.InvalidArguments, message = "Error decoding message")
            }
        }
    }

    /**
     * Sends an action with an optional payload and discards any reply; a null data sends data =
     * null, which matches blueTerminalRunVoid.
     */
    suspend inline fun <DataType : Message> blueTerminalRunDataVoid(
        identityId: String,
        deviceId: String,
        timeoutSeconds: Long = 30,
        action: String,
        data: DataType?
    ) {
        // Only errors thrown by BlueTerminal.blueTerminalRun or the send reach the caller; there
        // is no result value.
        BlueTerminal.blueTerminalRun(
            identityId = identityId,
            deviceId = deviceId,
            timeoutSeconds = timeoutSeconds
        ) {
            // The reply from sendTerminalCommand is dropped, so an empty or missing reply is not
            // an error here.
            BlueTerminal.sendTerminalCommand(
                device = it,
                identityId = identityId,
                action = action,
                data = data?.let { data ->
                    I18nHolder.encode(data)
                }
            )
        }
    }

    /**
     * Callback-based runner for a batch of terminal requests; the work is posted to the task queue
     * and this function returns without waiting for it.
     */
    fun blueRunTerminalCommand(
        identityId: String,
        deviceID: String,
        timeoutSeconds: Double = 30.0,
        requests: List<BlueTerminalRequest>,
        completion: (Result<List<BlueTerminalResult>>) -> Unit,
    ) {
        // The task holds the completion, and the timeout is passed on as a Double in seconds.
        val task = TerminalRunCoroutine(
            callback = completion,
            identityId = identityId,
            deviceId = deviceID,
            requests = requests,
            timeout = timeoutSeconds,
        )
        // completion is also given to enqueue so that a refused post is reported through the same
        // callback.
        enqueue({ task.run() }, completion)
    }

    /**
     * trySend never suspends, so the caller returns at once. When the send fails, an error is
     * logged and completion gets it.
     */
    private fun <T> enqueue(task: suspend () -> Unit, completion: (Result<T>) -> Unit) {
        // trySend does not suspend, so callers on any thread return at once; any failed send is
        // reported with the "closed" message below.
        if (taskQueue.channel.trySend(task).isFailure) {
            taskQueue.logger.error("TaskQueue", "TaskQueue is closed")
            // Reported as Unavailable so the caller can tell a refused post from a command error.
            completion(Result.failure(BlueError(BlueCore.BlueReturnCode.Unavailable, "TaskQueue is closed")))
        }
    }

    /**
     * Runs a command by name with up to three untyped arguments; unused ones are passed as null.
     * The result always reaches the caller through completion, never as a return value or
     * exception.
     */
    fun blueRunCommand(
        command: String,
        arg0: Any?, arg1: Any?, arg2: Any?,
        completion: (Result<BlueCommandResult>) -> Unit
    ) {
        // Until Sdk reports it is initialized, every name except initialize and release fails at
        // once with Unavailable. For example, "listAccessDevices" before initialize gets "SDK not
        // initialized yet to run command listAccessDevices".
        if (command != "initialize" && command != "release" && !Sdk.isInitalized) {
            return completion(
                Result.failure(
                    BlueError(
                        code = BlueCore.BlueReturnCode.Unavailable,
                        message = "SDK not initialized yet to run command $command"
                    )
                )
            )
        }
        // A name missing from the map gives null, which matches neither type and goes to the else
        // branch; BlueAsyncCommand is tested first, so an object that is both runs as async.
        when (val cmd = commandsByName[command]) {
            is BlueAsyncCommand -> {
                // The caller's arg0..arg2 are passed as the task's arg1..arg3; the numbering
                // shifts by one but the order is kept.
                val task = AsyncCommandCoroutine(
                    command = cmd,
                    arg1 = arg0,
                    arg2 = arg1,
                    arg3 = arg2,
                    callback = completion,
                )
                // Only the post happens here; the command runs later when the queue consumer
                // executes the task.
                enqueue({ task.run() }, completion)
            }

            is Command -> {
                // Same argument shifting for plain commands, which get a CommandCoroutine instead.
                val task = CommandCoroutine(
                    cmd,
                    arg1 = arg0,
                    arg2 = arg1,
                    arg3 = arg2,
                    completion,
                )
                // Posted the same way, so both command kinds share one queue.
                enqueue({ task.run() }, completion)
            }

            else -> {
                // Unknown names are answered synchronously on the caller's thread, without
                // touching the queue.
                completion(
                    Result.failure(
                        BlueError(
                            code = BlueCore.BlueReturnCode.Unavailable,
                            message = "$command does not exist/implemented yet"
                        )
                    )
                )
            }
        }
    }

    /**
     * Wraps a command's output; protobuf messages are encoded and tagged with their type name.
     */
    internal fun parseResult(result: Any?): Result<BlueCommandResult> {
        // Values that are not protobuf messages pass through unchanged with a null type; for
        // example the string "ok" becomes BlueCommandResult("ok", null).
        var data = result
        var type: String? = null
        if (result is Message) {
            // The simple class name is used as the type tag, so the receiver can choose a decoder
            // for the encoded bytes.
            type = result::class.simpleName
            // The message itself is replaced by its I18nHolder encoding, so callers never get the
            // message object.
            data = I18nHolder.encode(result)
        }
        // This always returns success; failures are produced elsewhere and never pass through
        // here.
        return Result.success(BlueCommandResult(data, type))
    }
}
