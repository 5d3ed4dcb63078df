package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueAccessDeviceEntity

/**
 * What DeviceRepository carries, declared here because its Java file cannot declare suspend functions.
 * The devices table, implemented by DeviceDaoImpl.
 */
interface DeviceTable {
    suspend fun insert(device: BlueAccessDeviceEntity): Long
    suspend fun insertAll(vararg devices: BlueAccessDeviceEntity): List<Long>
    fun deleteByIdentityId(identityId: String)
    fun getByDeviceId(deviceId: String): BlueAccessDeviceEntity?
}
