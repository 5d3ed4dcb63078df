/*
 * Receives network states from a flow and rebroadcasts each one to all registered SDK listeners as
 * a NetworkStatusChange event: false for the unavailable state and true for the available one.
 */
package blueid.access.sdk

import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.services.AvailableState
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.NetworkState
import blueid.access.sdk.services.UnavailableState
import kotlinx.coroutines.flow.FlowCollector

 internal object NetworkStatusCollector : FlowCollector<NetworkState> {
    override suspend fun emit(value: NetworkState) {
        // Any other state emits nothing.
        when (value) {
            UnavailableState.instance -> {
                BlueEventListenerManager.blueFireListeners(BlueEventType.NetworkStatusChange(false))
            }
            AvailableState.instance -> {
                BlueEventListenerManager.blueFireListeners(BlueEventType.NetworkStatusChange(true))
            }
        }
    }
}
