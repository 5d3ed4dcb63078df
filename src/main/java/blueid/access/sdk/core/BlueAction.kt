package blueid.access.sdk.core

/**
 * Timeout is 30 unless a subclass passes another value.
 */
sealed class BlueAction(val name: String, val timeout: Long = 30L) {
}
