package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueAccessCredentialEntity

/**
 * The credentials table, implemented by CredentialDao.
 */
interface DaoMarker {
    suspend fun insert(credential: BlueAccessCredentialEntity): Long
    suspend fun insertAll(vararg credentials: BlueAccessCredentialEntity): List<Long>
}
