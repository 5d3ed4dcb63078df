package blueid.access.sdk.di;

/**
 * Marker interface with no members; it places no constraints on implementers.
 */
public interface ComponentBuilder {
}
