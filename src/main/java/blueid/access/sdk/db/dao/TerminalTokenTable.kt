package blueid.access.sdk.db.dao

import blueid.access.sdk.entities.BlueTerminalTokenEntity

/**
 * What TerminalTokenDao carries, declared here because its Java file cannot declare suspend functions.
 * The terminalTokens table, implemented by TerminalTokenDao2.
 */
interface TerminalTokenTable {
    suspend fun insert(token: BlueTerminalTokenEntity): Long
    suspend fun insertAll(vararg tokens: BlueTerminalTokenEntity): List<Long>
    fun deleteById(identityId: String)
    fun findByIdentity(identityId: String): List<BlueTerminalTokenEntity>
    fun findEntityTokenWithActionKeyAndIdentityId(deviceId: String, action: String, identityId: String): BlueTerminalTokenEntity?
    fun getTerminalTokensWithAction(deviceId: String, action: String): List<BlueTerminalTokenEntity>
}
