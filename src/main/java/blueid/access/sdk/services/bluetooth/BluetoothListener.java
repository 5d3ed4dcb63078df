/*
 * Empty marker interface for Bluetooth listeners, with no methods.
 */
package blueid.access.sdk.services.bluetooth;

public interface BluetoothListener {
}
