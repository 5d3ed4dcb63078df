package blueid.access.sdk.core

/**
 * Passes only a name, so timeout always stays 30.
 */
abstract class SimpleAction(name: String) : BlueAction(name)
