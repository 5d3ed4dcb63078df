package blueid.access.sdk.services

/**
 * Sealed, so its subclasses must live in this package and module.
 */
internal sealed class ServiceBase {
    // Base marker for network availability states
}
