/*
 * Named action with a timeout defaulting to 30, destructurable as (name, timeout).
 */
package blueid.access.sdk.core

abstract class BlueAction @JvmOverloads constructor(val name: String, val timeout: Long = 30L) {
    operator fun component1() = name
    operator fun component2() = timeout
}
