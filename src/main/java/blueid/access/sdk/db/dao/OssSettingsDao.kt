package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueOssSettingsEntity

/**
 * The ossSettings table, implemented by OssSettingsDaoImpl.
 */
interface OssSettingsDao {
    suspend fun insert(settings: BlueOssSettingsEntity): Long
    suspend fun insertAll(vararg settings: BlueOssSettingsEntity): List<Long>
    fun findByIdentityId(identityId: String): BlueOssSettingsEntity?
    fun deleteByIdentityId(identityId: String)
}
