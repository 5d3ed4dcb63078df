/*
 * Receives connectivity callbacks for NetworkMonitor and keeps its validNetworks set, availability
 * flag and state flow in step. Each handler first updates the set, then derives AvailableState
 * when at least one network remains and UnavailableState otherwise.
 */
package blueid.access.sdk.services

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback(
    private val owner: NetworkMonitor
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        val connectivityManager = owner.connectivityManager
        val currentNetwork = if (connectivityManager != null) {
            connectivityManager.getNetworkCapabilities(network)
        } else {
            null
        }

        when {
            // A network whose capabilities can't be read, or that lacks internet capability, is
            // not added, but the current state is still emitted again.
            currentNetwork === null -> Unit
            // Adding a network that is already in the set leaves the set unchanged.
            currentNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ->  owner.validNetworks.add(network)
        }
        
        val flowValue = if (owner.validNetworks.size > 0) {
            AvailableState.instance

        } else {
            UnavailableState.instance
        }

        owner.hasValidNetwork.set(owner.validNetworks.size > 0)
        owner.stateFlow.tryEmit(flowValue)
    }

    override fun onLost(network: Network) {
        // Removing a network that was never added does nothing. With two networks tracked, losing
        // one keeps the state available.
        owner.validNetworks.remove(network)

        val flowValue = if (owner.validNetworks.size > 0) {
            AvailableState.instance

        } else {
            UnavailableState.instance
        }

        owner.hasValidNetwork.set(owner.validNetworks.size > 0)
        owner.stateFlow.tryEmit(flowValue)
    }
}
