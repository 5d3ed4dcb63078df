/*
 * Bluetooth read, subscribe and send operations, each taking a Kotlin coroutine Continuation and
 * returning an Object.
 */
package blueid.access.sdk.services.bluetooth;

import kotlin.coroutines.Continuation;

public interface BluetoothOperations {
    public abstract Object read(Continuation continuation);
    public abstract Object subscribe(Continuation continuation);
    public abstract Object sendData(byte[] data, Continuation continuation);
}
