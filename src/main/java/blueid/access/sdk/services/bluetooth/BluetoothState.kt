package blueid.access.sdk.services.bluetooth

/**
 * Readiness of Bluetooth LE as bluetoothState(context) reports it, checked in this order:
 * permissions, location permission, location service, adapter on.
 */
enum class BluetoothState { PERMISSION_DENIED, LOCATION_PERMISSION_DENIED, LOCATION_DISABLED, DISABLED, ENABLED }
