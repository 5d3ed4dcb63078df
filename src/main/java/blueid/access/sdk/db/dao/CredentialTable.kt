package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueAccessCredentialEntity

/**
 * What DaoMarker carries, declared here because its Java file cannot declare suspend functions.
 * The credentials table, implemented by CredentialDao.
 */
interface CredentialTable {
    suspend fun insert(credential: BlueAccessCredentialEntity): Long
    suspend fun insertAll(vararg credentials: BlueAccessCredentialEntity): List<Long>
}
