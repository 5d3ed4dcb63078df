/*
 * Sealed pairing of a name with a BlueAction; subclasses may override the action.
 */
package blueid.access.sdk.core

sealed class NamedAction(val name: String, open val action: BlueAction) {
}
