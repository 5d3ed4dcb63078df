package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueAccessIdentityJWT

/**
 * What IdentityJwtDao carries, declared here because its Java file cannot declare suspend functions.
 * The identitiesjwt table, implemented by IdentityJwtDaoImpl.
 */
interface IdentityJwtTable {
    suspend fun insert(jwt: BlueAccessIdentityJWT): Long
    suspend fun insertAll(vararg jwts: BlueAccessIdentityJWT): List<Long>
    fun get(identityId: String): BlueAccessIdentityJWT?
    suspend fun deleteById(identityId: String)
    suspend fun delete(identityId: String) = deleteById(identityId)
}
