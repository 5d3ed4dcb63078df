package blueid.access.sdk.db.dao;

/**
 * Marker interface implemented by DeviceDao. It declares no methods.
 */
public interface DeviceRepository {
}
