package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueAccessDeviceEntity

/**
 * The devices table, implemented by DeviceDaoImpl.
 */
interface DeviceRepository {
    suspend fun insert(device: BlueAccessDeviceEntity): Long
    suspend fun insertAll(vararg devices: BlueAccessDeviceEntity): List<Long>
    fun deleteByIdentityId(identityId: String)
    fun getByDeviceId(deviceId: String): BlueAccessDeviceEntity?
}
