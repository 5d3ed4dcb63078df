package blueid.access.sdk.core

/**
 * A default-timeout action that the Java action classes (StatusAction, EvClearAction, …) extend.
 */
abstract class SimpleAction(name: String) : DefaultTimeoutAction(name)
