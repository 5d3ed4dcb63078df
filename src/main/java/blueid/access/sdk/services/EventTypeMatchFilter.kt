/*
 * Predicate over event/listener pairs that is true when the pair's event type equals the given
 * type.
 */
package blueid.access.sdk.services

import blueid.access.sdk.data.BlueEventType

class EventTypeMatchFilter(private val eventType: BlueEventType) : (Pair<BlueEventType, BlueEventListener>) -> Boolean {
    override fun invoke(pair: Pair<BlueEventType, BlueEventListener>): Boolean {
        return pair.first == eventType
    }
}
