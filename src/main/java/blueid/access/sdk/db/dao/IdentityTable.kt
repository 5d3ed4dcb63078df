package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore.BlueCredentialType
import blueid.access.sdk.pb.BlueSDK

/**
 * What IdentityRepository carries, declared here because its Java file cannot declare suspend functions.
 * The identities table, implemented by IdentityDaoImpl. The lookups by id are one query under the
 * names their callers use.
 */
interface IdentityTable {
    suspend fun insert(identity: BlueAccessIdentityEntity): Long
    suspend fun insertAll(vararg identities: BlueAccessIdentityEntity): List<Long>
    fun findById(id: String): BlueAccessIdentityEntity?
    fun findByIdAndRole(id: String, type: BlueCredentialType): BlueAccessIdentityEntity?
    fun findByDeviceAndIdentityId(identityId: String, type: BlueCredentialType, deviceId: String): BlueAccessIdentityEntity?
    suspend fun deleteById(identityId: String)
    suspend fun updateStatusById(identityId: String, status: IdentityStatus)
    suspend fun updateStatusOrInsert(identity: BlueSDK.BlueIdentity, status: IdentityStatus)
    fun findAccessIdentityById(id: String): BlueAccessIdentityEntity? = findById(id)
    fun getById(id: String): BlueAccessIdentityEntity? = findById(id)
    fun findByIdentityId(id: String): BlueAccessIdentityEntity? = findById(id)
}
