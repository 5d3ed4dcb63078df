package blueid.access.sdk.services

import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.dfu.DeviceScanner
import blueid.access.sdk.network.BlueApiService
import blueid.access.sdk.nfc.NfcScannerService
import blueid.access.sdk.security.SecurityComponent

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Bundles the services the socket side needs. Every dependency is required and fixed at
 * construction.
 */
class SocketServices(
    val logger: ServiceBridge,
    val apiService: BlueApiService,
    val appDatabase: BlueAppDatabase,
    val keyStore: SecurityComponent,
    val scannerService: BluetoothScannerService,
    val nfcService: NfcScannerService,
    val authenticationIdentityService: IdentityJwtService,
    val dispatcher: CoroutineDispatcher,
    val dfuPeripheralService: DeviceScanner,
    val networkObserver: NetworkMonitor,
    val kioskRefreshWebSocket: WebSocketClient,
    val avrFetchService: AvrRepository
)
