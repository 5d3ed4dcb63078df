package blueid.access.sdk.services

import blueid.access.sdk.data.BlueEventType
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Handles all public events fired from the framework.
 */
object BlueEventListenerManager {
    /**
     * Internal listener array
     */
    private val listeners = CopyOnWriteArrayList<Pair<BlueEventType?, BlueEventListener>>()

    private val logger: Logger by lazy {
        SdkLoggerProvider.logger
    }

    /**
     * Add a listener for a specific event type
     */
    fun blueAddEventListener(type: BlueEventType?, listener: BlueEventListener) {
        logger.info("BlueEventListener", "Adding listener for event: $type")
        // Duplicates are not checked, so a listener added twice is called twice per event.
        listeners.add(Pair(type, listener))
    }

    /**
     * Add a listener for all events
     */
    fun blueAddEventListener(listener: BlueEventListener) {
        blueAddEventListener(null, listener)
    }

    /**
     * Remove a listener
     */
    fun removeBlueEventListener(listener: BlueEventListener) {
        logger.info("BlueEventListener", "Removing listener")
        // Drops every entry for this listener, whatever event type it was registered for.
        listeners.removeIf { it.second == listener }
    }

    /**
     * Remove all listeners for a specific event type
     */
    fun removeEventTypeListener(event: BlueEventType) {
        // Only exact-type entries go; listeners registered for all events (null type) stay.
        listeners.removeIf { it.first == event }
    }

    /**
     * Calls all listeners for a specific event listener
     */
    internal fun blueFireListeners(event: BlueEventType) {
        // Iterates a snapshot, so listeners may add or remove listeners while being called; the
        // changes apply from the next event.
        listeners.forEach { listener ->
            if (listener.first == null || listener.first == event) {
                // Runs synchronously on the firing thread; an exception here stops the remaining
                // listeners.
                listener.second.blueEvent(event)
            }
        }
    }

}
