package blueid.access.sdk.services

import blueid.access.sdk.data.BlueEventType

/**
 * Listener for distributing event messages
 */
fun interface BlueEventListener {
    /**
     * Public signature for event broadcast
     *
     * @param event [BlueEventType]
     */
    fun blueEvent(event: BlueEventType)
}
