/*
 * Sealed actions taking only a name, so timeout stays at 30.
 */
package blueid.access.sdk.core

sealed class DefaultTimeoutAction(name: String) : BlueAction(name)
