/*
 * Finds stored terminal tokens for a device and action, drops those whose identity's validity has
 * not started, decrypts the rest with the security component and parses them into BlueSPToken
 * messages. getTerminalToken and listTerminalTokens follow the same path: DAO lookup, identity
 * check through DialogUtils.checkValidityStart, decryptToken, then decodeToken.
 */
package blueid.access.sdk.repositories

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.db.dao.IdentityRepository
import blueid.access.sdk.db.dao.TerminalPublicKeyDao
import blueid.access.sdk.db.dao.TerminalTokenDao
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueSPToken
import blueid.access.sdk.security.SecurityComponent
import blueid.access.sdk.services.Logger
import blueid.access.sdk.utils.DialogUtils
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class TerminalTokenRepositoryImpl(
    private val identityDao: IdentityRepository,
    private val terminalPublicKeyDao: TerminalPublicKeyDao,
    private val terminalTokenDao: TerminalTokenDao,
    private val keyStore: SecurityComponent,
    private val logger: Logger,
) : BlueRepository {
    override fun getTerminalToken(
        identityId: String,
        deviceId: String,
        command: String,
    ): BlueSPToken? {
        logger.info(tag = "OpenCommand", message = "getTerminalToken: $identityId, $deviceId, $command")
        // Returns null when no token matches this identity, device and action.
        val terminalToken = terminalTokenDao.findEntityTokenWithActionKeyAndIdentityId(
            deviceId = deviceId,
            action = command,
            identityId = identityId,
        ) ?: return null

        logger.info(tag = "OpenCommand", message = "terminalToken: $terminalToken")
        // A missing identity does not block the token: the check below returns null only when the
        // identity exists and fails checkValidityStart. listTerminalTokens drops such tokens
        // instead.
        val accessIdentity = identityDao.findById(id = terminalToken.identityId)

        // check if identity is valid, else return null
        if (accessIdentity?.toBlueAccessIdentity()?.let { !DialogUtils.checkValidityStart(it) } == true) {
            return null
        }

        // decodeToken runs inside this runCatching too, so its InvalidArguments error is also
        // rethrown here as InvalidState.
        return runCatching {
            decodeToken(terminalToken.decryptToken(keyStore))
        }.getOrElse {
            logger.error(tag = "OpenCommand", message = "Error decrypting token", throwable = it)
            throw BlueError(
                code = BlueReturnCode.InvalidState,
                message = "Error decrypting token",
            )
        }
    }

    /**
     * Any identity's stored copy of the device's key serves, since all hold the same published key.
     */
    override fun publicKey(deviceId: String): ByteArray? =
        terminalPublicKeyDao.findByKey(deviceId)?.decryptPublicKey(keyStore)

    override fun listTerminalTokens(
        deviceId: String,
        command: String,
    ): ArrayList<BlueSPToken> {
        // The comparison with true makes a missing identity count as invalid, so that token is
        // filtered out.
        return terminalTokenDao.getTerminalTokensWithAction(deviceId = deviceId, action = command).filter {
            val accessIdentity = identityDao.findById(id = it.identityId)

            accessIdentity?.toBlueAccessIdentity()?.let { accessIdentity ->
                DialogUtils.checkValidityStart(accessIdentity)
            } == true
        }.map {
            // Nothing catches errors here, so a decryption error on any token aborts the whole
            // list. Parse errors arrive as InvalidArguments.
            decodeToken(it.decryptToken(keyStore))
        }.toCollection(ArrayList())
    }

    // Parses a length-delimited token; any failure is reported as a decoding error
    private fun decodeToken(bytes: ByteArray): BlueSPToken =
        runCatching {
            // parseDelimitedFrom is static and reads a varint length prefix first. It is called by
            // reflection with a null receiver. On empty input it returns null, and the non-null
            // cast then throws, which also ends as the decoding error.
            BlueSPToken::class.java
                .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java)
                .invoke(null, ByteArrayInputStream(bytes)) as BlueSPToken
        }.getOrElse { throw BlueError(code = BlueReturnCode.InvalidArguments, message = "Error decoding message") }
}
