/*
 * Watches one GATT client's connection state and tears the link down once it stops being usable.
 * monitor collects the client's connectionStateWithStatus flow, using collectLatest so that only
 * the newest state is handled. When a state counts as lost, it force-closes the connection through
 * the scanner service and then cancels the monitoring scope. The scanner service, scan results,
 * client reference and parent scope are all passed through to closeForcibleConnection.
 */
package blueid.access.sdk.services

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.ServerDevice
import no.nordicsemi.android.kotlin.ble.core.data.BleGattConnectionStatus
import no.nordicsemi.android.kotlin.ble.core.data.GattConnectionState
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResults

internal class ConnectionMonitor(
    private val clientPair: Pair<ServerDevice, ClientBleGatt>,
    private val scannerService: BluetoothScannerService,
    private val scanResults: BleScanResults,
    private val clientRef: Ref.ObjectRef<ClientBleGatt?>,
    private val parentScope: CoroutineScope,
) {
    /**
     * Suspends for as long as the state flow keeps emitting, or until the coroutine running it is
     * cancelled.
     */
    suspend fun monitor(scope: CoroutineScope) {
        clientPair.second.connectionStateWithStatus
            .collectLatest { latestConnectionState ->
                scannerService.logger.info(
                    tag = "BluetoothConnectionLink",
                    message = "Latest Connection state: ${latestConnectionState?.state}"
                )
                // A lost, timed out or unknown link closes the connection and stops monitoring
                if (latestConnectionState?.state == GattConnectionState.STATE_DISCONNECTED ||
                    latestConnectionState?.status?.isLinkLoss == true ||
                    latestConnectionState?.status == BleGattConnectionStatus.TIMEOUT ||
                    latestConnectionState?.status == BleGattConnectionStatus.UNKNOWN
                ) {
                    // The client is looked up by device address, so the close only runs while the
                    // service still registers a client for this device.
                    val client = scannerService.gattClients[scanResults.device.address]
                    if (client != null) {
                        // This is given parentScope, not the monitoring scope that is cancelled on
                        // the next step.
                        scannerService.closeForcibleConnection(clientRef, scanResults, parentScope, null)
                    }
                    // Cancelling the passed-in scope ends this collection when monitor runs inside
                    // that scope.
                    scope.cancel(CancellationException("Connection has disconnected"))
                }
            }
    }
}
