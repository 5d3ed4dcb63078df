package blueid.access.sdk.db.dao;

/**
 * Marker interface. It declares no methods.
 */
public interface IdentityRepository {
}
