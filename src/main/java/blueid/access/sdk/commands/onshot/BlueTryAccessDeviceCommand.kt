/*
 * Runs one access attempt against a device for an identity and reports the outcome to the user.
 * The four-argument run checks its untyped arguments, replaces the shared coroutineScope and
 * modelPresenter, and then runs TryAccessOssCoroutine as the block of withContext on that scope.
 * It then picks a granted or denied message from the returned result. tryOssAccess decides whether
 * LockOpenController asks the user for an access type. runOssSo chooses the OssSo or OssSid
 * protocol from stored tokens and, for OssSo, launches event upload and a status refresh in the
 * background. The helpers that use the scope need a prior run call to set it.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.OssSidMobileAction
import blueid.access.sdk.core.OssSoMobileAction
import blueid.access.sdk.network.dto.BlueDeviceSystemStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueLock
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.services.TokenProvider
import blueid.access.sdk.services.bluetooth.BlueDevice
import blueid.access.sdk.ui.LockOpenController
import blueid.access.sdk.ui.ShowErrorAction
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.accessTypeOf
import blueid.access.sdk.utils.eventsForDevice
import blueid.access.sdk.utils.uploadDeviceSystemStatus
import blueid.access.sdk.utils.uploadEvents
import java.util.Date
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As a singleton, its mutable fields belong to whichever run call set them last.
 */
@Singleton
class BlueTryAccessDeviceCommand(
    internal val sdkService: SocketServices,
    private val terminalRunProtocol: TerminalRunProtocol,
    private val spTokenRepo: TokenProvider
) :
    BlueAsyncCommand {
    /**
     * Set from arg3 on each run. When false, showModel is never reached, so modelPresenter stays
     * null and the success and failure helpers show nothing.
     */
    var useModelUi = true
    /**
     * Created only in showModel. While it is null, showSuccessfulModel and showFailedModel do
     * nothing.
     */
    private var modelPresenter: LockOpenController? = null
    /**
     * Rebuilt on every run. SupervisorJob keeps one failed background launch from cancelling the
     * others.
     */
    internal lateinit var coroutineScope: CoroutineScope

    companion object {
        internal const val TAG = "BlueTryAccessDeviceCommand"
    }

    override suspend fun run(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
    ): BlueCore.BlueOssAccessResult {
        // Delegates with UI enabled, the same as passing true as arg3.
        return run(arg0, arg1, arg2, true)
    }

    override suspend fun run(
        arg0: Any?,
        arg1: Any?,
        arg2: Any?,
        arg3: Any?,
    ): BlueCore.BlueOssAccessResult {
        // Reset before any argument check, so a call that is rejected for bad arguments has still
        // replaced the presenter and scope.
        modelPresenter = null
        coroutineScope = CoroutineScope(sdkService.dispatcher + SupervisorJob())
        // Any non-Boolean value, including null, falls back to showing the UI.
        this.useModelUi = (arg3 as? Boolean) ?: true
        if (arg0 == null) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Argument is null for type ${String::class.java.simpleName}")
        }
        if (arg0 !is String) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: ${arg0.javaClass.simpleName}")
        }
        val identityId: String = arg0
        if (arg1 == null) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Argument is null for type ${String::class.java.simpleName}")
        }
        if (arg1 !is String) {
            throw BlueError(BlueCore.BlueReturnCode.InvalidArguments, "Else Invalid argument type: ${arg1.javaClass.simpleName}")
        }
        val deviceId: String = arg1
        // A non-Int arg2 becomes null. An Int is matched against the enum's protocol numbers, and
        // a number with no matching entry also gives null, which means no preselected type.
        val accessType = arg2 as? Int
        val theAccessType = accessType?.let { number ->
            BlueCore.BlueAccessType.entries.find { it.number == number }
        }
        return runOssAccess(identityId, deviceId, theAccessType)
    }

    private suspend fun runOssAccess(
        identityId: String,
        deviceId: String,
        accessType: BlueCore.BlueAccessType?,
    ): BlueCore.BlueOssAccessResult {
        // The block runs in the run's scope context, so cancelling that scope also cancels the
        // attempt.
        val result =
            withContext(coroutineScope.coroutineContext, TryAccessOssCoroutine(this, deviceId, identityId, accessType))
        if (result.accessGranted) {
            var title = I18nHolder.i18n.openViaOssAccessGrantedTitle
            var message = I18nHolder.i18n.openViaOssAccessGrantedMessage
            // For Toggle, accessInfo holds a BlueLockState number. Locked and Unlocked each get
            // their own text; any other number, or one forNumber does not recognise, keeps the
            // generic granted text.
            if (result.accessType == BlueCore.BlueAccessType.Toggle) {
                when (BlueLock.BlueLockState.forNumber(result.accessInfo)) {
                    BlueLock.BlueLockState.Locked -> {
                        title = I18nHolder.i18n.openViaOssAccessGrantedLockEngagedTitle
                        message = I18nHolder.i18n.openViaOssAccessGrantedLockEngagedMessage
                    }

                    BlueLock.BlueLockState.Unlocked -> {
                        title = I18nHolder.i18n.openViaOssAccessGrantedLockDisengagedTitle
                        message = I18nHolder.i18n.openViaOssAccessGrantedLockDisengagedMessage
                    }

                    else -> {}
                }
            } else if (result.accessType == BlueCore.BlueAccessType.ExtendedTime && result.hasAccessOpenTime()) {
                // Only the message changes here. The open time is formatted into it, and the title
                // stays generic.
                message = String.format(I18nHolder.i18n.openViaOssAccessGrantedExtendedTimeMessage, result.accessOpenTime)
            }
            showSuccessfulModel(title, message)
        } else if (result.hasScheduleMissmatch() && result.scheduleMissmatch) {
            showFailedModel(I18nHolder.i18n.openViaOssAccessDeniedScheduleMismatchMessage)
        } else {
            showFailedModel(I18nHolder.i18n.openViaOssAccessDeniedMessage)
        }
        return result
    }

    // Offers the access types the device has OssSo tokens for; a requested type that is available skips the choice.
    internal suspend fun tryOssAccess(
        identityId: String,
        device: BlueDevice,
        accessType: BlueCore.BlueAccessType?,
    ): BlueCore.BlueOssAccessResult {
        // Each OssSo token is mapped to an access type. Tokens without a type are dropped, and two
        // tokens of the same type collapse into one entry, sorted in enum order.
        val availableAccessTypes = spTokenRepo.getTokens(device.deviceInfo.deviceId, OssSoMobileAction.instance)
            .mapNotNull { accessTypeOf(it) }
            .distinct()
            .sorted()
        // A null request, or a type with no token, counts as unavailable and leads to the chooser.
        val isAccessTypeAvailable = accessType != null && availableAccessTypes.contains(accessType)
        return if (useModelUi) {
            if (isAccessTypeAvailable) {
                showModel(null) { runOssSo(identityId, device, accessType) }
            } else {
                showModel(availableAccessTypes) { selectedType -> runOssSo(identityId, device, selectedType) }
            }
        } else {
            // Without UI, an unavailable type is replaced by null instead of being sent as
            // requested.
            runOssSo(identityId, device, if (isAccessTypeAvailable) accessType else null)
        }
    }

    private suspend fun showModel(
        accessTypes: List<BlueCore.BlueAccessType>?,
        onAccessTypeSelected: suspend (BlueCore.BlueAccessType?) -> BlueCore.BlueOssAccessResult,
    ): BlueCore.BlueOssAccessResult {
        if (modelPresenter == null) {
            // The controller's callback cancels the whole run scope, which also stops any
            // background uploads launched from it.
            modelPresenter = LockOpenController { coroutineScope.cancel() }
        }
        // The result is whatever the handler returns for the type the controller passes to it.
        // Passing null for the list means no choice is offered.
        return modelPresenter!!.awaitAccessType(accessTypes, onAccessTypeSelected)
    }

    private suspend fun showSuccessfulModel(title: String, message: String) {
        modelPresenter?.showTimedMessage(title, message)
    }

    /**
     * Posts an error action for the current controller to the front activity. Nothing happens when
     * no controller exists.
     */
    internal fun showFailedModel(message: String) {
        modelPresenter?.let {
            LockOpenController.runOnFrontActivity(ShowErrorAction(it, message))
        }
    }

    internal suspend fun runOssSo(
        identityId: String,
        device: BlueDevice,
        accessType: BlueCore.BlueAccessType?,
    ): BlueCore.BlueOssAccessResult {
        val theDeviceId = device.deviceInfo.deviceId
        // Both tokens are looked up before either is checked. OssSo takes priority, and OssSid is
        // used only when no OssSo token exists.
        val ossSoToken = spTokenRepo.fetchTokenIfAvailable(identityId, theDeviceId, OssSoMobileAction.instance)
        val ossSidToken = spTokenRepo.fetchTokenIfAvailable(identityId, theDeviceId, OssSidMobileAction.instance)
        if (ossSoToken == null) {
            if (ossSidToken != null) {
                return terminalRunProtocol.runOssSidMobile(identityId, theDeviceId)
            } else {
                // Fails only when neither kind of token is available.
                throw BlueError(BlueCore.BlueReturnCode.SdkSpTokenNotFound, "No OssSo or OssSid token found")
            }
        } else {
            sdkService.logger.info(TAG, "oss token found")
            val result = terminalRunProtocol.runOssSoMobile(identityId, theDeviceId, accessType)
            // Both launches run on the run scope, so this method returns the access result without
            // waiting for them. Events are pushed only when the terminal reported some, while the
            // status refresh is always launched.
            if (result.eventsCount > 0) {
                coroutineScope.launch {
                    PushEventsLambda(this@BlueTryAccessDeviceCommand, device, result)()
                }
            }
            coroutineScope.launch {
                DeviceStatusUpdater(this@BlueTryAccessDeviceCommand, identityId, device).run()
            }
            sdkService.logger.info(TAG, "ossoopen successful run $result")
            return result.accessResult
        }
    }

    internal suspend fun pushEvents(device: BlueDevice, events: List<BlueCore.BlueEvent>) {
        // The double-bang throws if the device has no id.
        val deviceId = device.deviceInfo.deviceId!!
        // The identity comes from the stored device record, not from the identity that made the
        // access attempt.
        val identityId = sdkService.database.deviceDao().getByDeviceId(deviceId)?.identityId
            ?: throw BlueError(BlueCore.BlueReturnCode.NotFound, "Identity not found for device Id")
        val deviceEvents = eventsForDevice(events, deviceId)
        val identity = sdkService.database.identityDao().getById(identityId)
            ?: throw BlueError(BlueCore.BlueReturnCode.NotFound, "Credentials not found")
        val accessToken = sdkService.authIdentityService.fetchValidJwt(identity)
        // When offline, the method returns quietly after the JWT fetch, and the events are not
        // uploaded in this call.
        if (!sdkService.networkObserver.hasValidNetwork.get()) {
            sdkService.logger.info(TAG, "No internet connection, events will be pushed once there is a connection")
            return
        }
        // Upload happens only if some events belong to this device.
        if (deviceEvents.isNotEmpty()) {
            uploadEvents(deviceEvents, sdkService, accessToken)
        }
    }

    internal suspend fun pushDeviceSystemStatus(identityId: String, deviceId: String) {
        // Only a device the scanner currently knows by this name gets a status upload; otherwise
        // the method returns without error.
        val device = sdkService.scannerService.getScannedPeripheralByName(deviceId)?.device ?: return
        val deviceInfo = device.deviceInfo
        // Battery level and application version come from manufacturer info, so a device without
        // it is skipped.
        if (!deviceInfo.hasManufacturerInfo()) {
            return
        }
        val identity = sdkService.database.identityDao().getById(identityId)
            ?: throw BlueError(BlueCore.BlueReturnCode.NotFound, "Identity not found")
        val accessToken = sdkService.authIdentityService.fetchValidJwt(identity)
        val deviceTime = device.currentDeviceTime
        val status = BlueDeviceSystemStatus(
            deviceInfo.manufacturerInfo.batteryLevel.number,
            deviceInfo.manufacturerInfo.applicationVersion,
            deviceTime?.toInstant()?.toEpochMilli(),
        )
        uploadDeviceSystemStatus(device.deviceInfo.deviceId, status, sdkService, accessToken)
    }
}

/**
 * Property shorthand so the code above can read device.deviceInfo.
 */
private val BlueDevice.deviceInfo get() = getDeviceInfo()

/** The time the device was last seen stands for its current time. */
private val BlueDevice.currentDeviceTime: Date? get() = lastSeen
