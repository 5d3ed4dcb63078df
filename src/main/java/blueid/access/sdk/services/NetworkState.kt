package blueid.access.sdk.services

/**
 * Its subclasses are the Java AvailableState and UnavailableState of this package.
 */
internal abstract class NetworkState {
    // Base marker for network availability states
}
