/*
 * Dagger factory for TaskQueue. The constructor stores three untyped providers, and each get()
 * resolves them in the order service bridge, Bluetooth state checker, dispatcher, casts each value
 * and builds a new TaskQueue.
 */
package blueid.access.sdk.utils;

import blueid.access.sdk.services.ServiceBridge;
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class TaskQueueFactory implements Factory {
    public final Provider service;
    public final Provider bluetoothService;
    public final Provider dispatcher;

    public TaskQueueFactory(Provider service, Provider bluetoothService, Provider dispatcher) {
        this.service = service;
        this.bluetoothService = bluetoothService;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object get() {
        // The providers are raw, so a wrongly typed value shows up only here, as a
        // ClassCastException.
        ServiceBridge serviceBridge = (ServiceBridge) this.service.get();
        BluetoothStateChecker stateChecker = (BluetoothStateChecker) this.bluetoothService.get();
        CoroutineDispatcher coroutineDispatcher = (CoroutineDispatcher) this.dispatcher.get();
        return new TaskQueue(serviceBridge, stateChecker, coroutineDispatcher);
    }
}
