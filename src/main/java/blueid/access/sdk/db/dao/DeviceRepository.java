package blueid.access.sdk.db.dao;

/**
 * Implemented by DeviceDaoImpl. It declares no methods of its own; they come from DeviceTable.
 */
public interface DeviceRepository extends DeviceTable {
}
