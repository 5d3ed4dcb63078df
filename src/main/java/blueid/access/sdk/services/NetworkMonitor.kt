/*
 * Tracks which networks currently offer internet access and publishes the result as a state flow
 * and an atomic flag. The constructor registers a NetworkStateCallback, which adds and removes
 * networks in validNetworks and derives both outputs again after each change. The init block also
 * derives them once, right after registering.
 */
package blueid.access.sdk.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A class that enables network-monitoring capabilities, supplying network state related status.
 */
internal class NetworkMonitor(context: Context) {

    internal val validNetworks: MutableSet<Network> = HashSet()

    /**
     * Starts as available, but init replaces it at once, because tryEmit on a MutableStateFlow
     * always succeeds.
     */
    internal val stateFlow: MutableStateFlow<NetworkState> = MutableStateFlow(AvailableState.instance)

    internal val hasValidNetwork: AtomicBoolean = AtomicBoolean(false)

    internal val connectivityManager: ConnectivityManager? = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val networkCallback = NetworkStateCallback(this)

    init {
        // Several transport types in one request are alternatives, so either Wi-Fi or cellular
        // qualifies, as long as the network has internet capability.
        val nonVpnNetworkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()

        connectivityManager?.registerNetworkCallback(nonVpnNetworkRequest, networkCallback)

        val flowValue: NetworkState

        // The set holds only what the callback has added so far, so if onAvailable has not run
        // yet, the first state is UnavailableState.
        if (validNetworks.size > 0) {
            flowValue = AvailableState.instance

        } else {
            flowValue = UnavailableState.instance
        }

        hasValidNetwork.set(validNetworks.size > 0)
        stateFlow.tryEmit(flowValue)
    }
}
