/*
 * Connects to a scanned device over GATT and wraps the connection in a blocking transport.
 * runInterruptible lets cancelling the caller interrupt the thread blocked in runBlocking. The
 * client is stored in gattClients under the device address and handed out through clientRef before
 * any later step can fail. A connected client then gets a session, a transport and set-up
 * characteristics before the pair is returned.
 */
package blueid.access.sdk.services

import android.os.Build
import blueid.access.sdk.services.bluetooth.BleDeviceSession
import blueid.access.sdk.services.bluetooth.BleServiceClient
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import no.nordicsemi.android.kotlin.ble.client.main.callback.ClientBleGatt
import no.nordicsemi.android.kotlin.ble.core.data.Mtu
import no.nordicsemi.android.kotlin.ble.core.scanner.BleScanResults

internal suspend fun interruptibleConnect(
    connectionContext: CoroutineContext,
    service: BluetoothScannerService,
    result: BleScanResults,
    connectionScope: CoroutineScope,
    clientRef: Ref.ObjectRef<ClientBleGatt?>
): Pair<BlockingTransport, ClientBleGatt>? = runInterruptible {
    runBlocking(connectionContext) {
        val deviceName = result.device.name ?: result.advertisedName
        service.logger.info("ScannerService", "Connecting: $deviceName")

        service.gattClients[result.device.address] =
            ClientBleGatt.connect(
                service.context,
                result.device,
                connectionScope
            )

        // Handing the client out through clientRef lets the caller close it even if a later step here
        // throws.
        clientRef.element = service.gattClients[result.device.address]

        // If the map lookup yields no client, the function returns null instead of throwing.
        val ourGattClient = clientRef.element ?: return@runBlocking null

        // Request the maximum MTU on newer Android versions
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            // The check is strictly greater than TIRAMISU, so only API 34 and above make the
            // request, and the session below takes whatever mtu value the client holds at that
            // moment.
            ourGattClient.requestMtu(Mtu.max)
        }
        if (ourGattClient.isConnected) {
            val link = BleDeviceSession(
                ourGattClient,
                connectionScope,
                service.serviceData,
                ourGattClient.mtu.value
            )

            val ourTransport = BlockingTransport(service.logger, link)
            // The transport runs its blocking calls on this scope's context, so an inactive job is
            // rejected before characteristics are set up.
            if (ourTransport.scope.coroutineContext.job.isActive.not()) {
                throw Exception("Job is not active")
            }

            // Reuse the session's service client or create one
            val ourService = link.service ?: BleServiceClient(ourGattClient, connectionScope, service.serviceData).also {
                link.service = it
            }

            ourService.setupCharacteristics()
            Pair(ourTransport, ourGattClient)
        } else {
            service.logger.info("ScannerService", "Not connected: ${result.device.name} current status is ${ourGattClient.connectionStateWithStatus.value}")
            val error = CancellationException("Not connected")
            // The unconnected client is closed, and the same CancellationException is then
            // rethrown to the caller.
            service.closeForcibleConnection(clientRef, result, connectionScope, error)
            throw error
        }
    }
}
