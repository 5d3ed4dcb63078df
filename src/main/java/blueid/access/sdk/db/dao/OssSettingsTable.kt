package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueOssSettingsEntity

/**
 * What OssSettingsDao carries, declared here because its Java file cannot declare suspend functions.
 * The ossSettings table, implemented by OssSettingsDaoImpl.
 */
interface OssSettingsTable {
    suspend fun insert(settings: BlueOssSettingsEntity): Long
    suspend fun insertAll(vararg settings: BlueOssSettingsEntity): List<Long>
    fun findByIdentityId(identityId: String): BlueOssSettingsEntity?
    fun deleteByIdentityId(identityId: String)
}
