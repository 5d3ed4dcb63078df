package blueid.access.sdk.core

/**
 * Timeout is 30 unless a subclass passes another value.
 */
abstract class BlueAction @JvmOverloads constructor(val name: String, val timeout: Long = 30L) {
    operator fun component1() = name
    operator fun component2() = timeout

    /** The name under which callers send it, as command, id or token name. */
    val command: String get() = name
    val id: String get() = name
    val tokenName: String get() = name
}
