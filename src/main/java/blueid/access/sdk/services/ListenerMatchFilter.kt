/*
 * Predicate over event/listener pairs that is true when the pair's listener equals the given
 * listener.
 */
package blueid.access.sdk.services

import blueid.access.sdk.data.BlueEventType

class ListenerMatchFilter(private val listener: BlueEventListener) : (Pair<BlueEventType, BlueEventListener>) -> Boolean {
    override fun invoke(pair: Pair<BlueEventType, BlueEventListener>): Boolean {
        return pair.second == listener
    }
}
