/*
 * Declares the SDK events as a sealed hierarchy, so a when over BlueEventType needs no else
 * branch. Events without a payload are singleton data objects. The rest are data classes, whose
 * equality compares their single payload.
 */
package blueid.access.sdk.data

import blueid.access.sdk.pb.BlueSDK.BlueDeviceInfo

/**
 * Events the SDK fires through BlueEventListenerManager. Listeners registered for an event get
 * the ones equal to it; BluePlugin forwards each under its class name.
 */
sealed class BlueEventType {
    data class DeviceAdded(val data: BlueDeviceInfo) : BlueEventType()
    data class DeviceUpdated(val data: BlueDeviceInfo) : BlueEventType()
    data class DeviceRemoved(val data: BlueDeviceInfo) : BlueEventType()
    data class DeviceNearByDetected(val data: BlueDeviceInfo) : BlueEventType()
    data class DeviceNearByUpdated(val data: BlueDeviceInfo) : BlueEventType()
    data class DeviceNearByLost(val data: BlueDeviceInfo) : BlueEventType()
    data class TerminalResult(val data: BlueTerminalResult) : BlueEventType()
    data class BluetoothStateChanged(val state: Boolean) : BlueEventType()
    data class NetworkStatusChange(val available: Boolean) : BlueEventType()
    data object TokenSyncStarted : BlueEventType()
    data object TokenSyncFinished : BlueEventType()
    /**
     * Throwable keeps identity equality, so two TokenSyncFailed values are equal only when they
     * carry the same exception object.
     */
    data class TokenSyncFailed(val throwable: Throwable) : BlueEventType()
    data object AccessCredentialAdded : BlueEventType()
    data object AccessDeviceClaimed : BlueEventType()
    /**
     * The unclaim events carry only the device id, while the device events above carry a whole
     * BlueDeviceInfo.
     */
    data class DeviceUnclaimStarted(val deviceId: String) : BlueEventType()
    data class DeviceUnclaimFinished(val deviceId: String) : BlueEventType()
}
