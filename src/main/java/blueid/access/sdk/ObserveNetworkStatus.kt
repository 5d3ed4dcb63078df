/*
 * Collects the network monitor's state flow into NetworkStatusCollector, suspending the caller
 * while collection continues.
 */
package blueid.access.sdk

import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.services.NetworkMonitor

 internal suspend fun observeNetworkStatus() {
    ((Sdk.sdkComponent as DaggerSdkComponent).networkMonitorProvider.get() as NetworkMonitor).stateFlow.collect(NetworkStatusCollector)
}
