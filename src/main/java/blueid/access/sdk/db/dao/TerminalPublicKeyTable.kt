package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity

/**
 * What TerminalPublicKeyDao carries, declared here because its Java file cannot declare suspend functions.
 * The terminalPublicKeys table, implemented by TerminalPublicKeyDaoImpl.
 */
interface TerminalPublicKeyTable {
    suspend fun insert(publicKey: BlueTerminalPublicKeyEntity): Long
    suspend fun insertAll(vararg publicKeys: BlueTerminalPublicKeyEntity): List<Long>
    fun findByIdentityId(identityId: String): List<BlueTerminalPublicKeyEntity>
    fun findByKey(key: String): BlueTerminalPublicKeyEntity?
    fun deleteById(identityId: String)
    suspend fun deletePublicKey(identityId: String, key: String)
}
