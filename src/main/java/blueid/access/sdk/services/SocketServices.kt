/*
 * Bundles the services and coroutine dispatcher that SDK code receives as one dependency object,
 * with database as a second name for appDatabase.
 */
package blueid.access.sdk.services

import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.dfu.DeviceScanner
import blueid.access.sdk.network.BlueApiService
import blueid.access.sdk.nfc.NfcScannerService
import blueid.access.sdk.security.SecurityComponent

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Only code in this module can call the internal constructor, and the API service, network
 * observer, kiosk socket and AVR repository are hidden from outside callers.
 */
class SocketServices internal constructor(
    val logger: ServiceBridge,
    internal val apiService: BlueApiService,
    val appDatabase: BlueAppDatabase,
    val keyStore: SecurityComponent,
    val scannerService: BluetoothScannerService,
    val nfcService: NfcScannerService,
    val authIdentityService: IdentityJwtService,
    val dispatcher: CoroutineDispatcher,
    val dfuPeripheralService: DeviceScanner,
    internal val networkObserver: NetworkMonitor,
    internal val kioskRefreshWebSocket: WebSocketClient,
    internal val avrFetchService: AvrRepository
) {
    /**
     * The same database as [appDatabase], under the name most commands read.
     */
    val database: BlueAppDatabase get() = appDatabase
}
