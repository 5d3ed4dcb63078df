/*
 * Synchronizes an NFC access identity. performSynchronization fetches the server result with the
 * JWT. prepareIdentity deletes the identity's records, then cleans up any OSS settings it had
 * stored. update encrypts the returned OSS settings and saves them as one row.
 */
package blueid.access.sdk.commands.access.sync

import android.util.Log

import androidx.room.withTransaction

import blueid.access.sdk.data.ResultBase
import blueid.access.sdk.data.toResult
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.entities.BlueOssSettingsEntity
import blueid.access.sdk.network.dto.BlueNfcAccessSynchronizationResult
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.utils.I18nHolder

class BlueAccessSynchronizeNfcIdentityCommand(sdkService: SocketServices) :
    BlueAbstractSynchronizeAccessIdentityCommand<BlueNfcAccessSynchronizationResult>(sdkService) {

    override suspend fun performSynchronization(
        jwt: String,
        forceRefresh: Boolean
    ): ResultBase<BlueNfcAccessSynchronizationResult> {
        // Only the JWT goes to the NFC endpoint; forceRefresh is not passed on.
        return sdkService.apiService.synchronizeNfcAccessWithIdentity(jwt).toResult()
    }

    override suspend fun prepareIdentity(item: BlueAccessIdentityEntity) {
        // Settings are read before the delete transaction, so they are captured before the delete
        // runs.
        val ossSettings = sdkService.appDatabase.ossSettingsDao().findByIdentityId(item.identityId)
        sdkService.appDatabase.withTransaction {
            DeleteNfcIdentityAction(this, item).run()
        }
        if (ossSettings != null) {
            // clean up both settings; failures are only logged
            try {
                DeleteOssSoSettingsAction(ossSettings, this)()
            } catch (e: Exception) {
                Log.w(logTag, e)
            }
            // Kept in its own try, so a failure cleaning up the ossSo settings still lets the
            // ossSid cleanup run.
            try {
                DeleteOssSidSettingsAction(ossSettings, this)()
            } catch (e: Exception) {
                Log.w(logTag, e)
            }
        }
    }

    override suspend fun update(entity: BlueAccessIdentityEntity, result: BlueNfcAccessSynchronizationResult) {
        // Each setting is decoded and encrypted on its own; a missing one stays null.
        val ossSoSettings = result.ossSoSettings?.let { I18nHolder.decodeBase64(it) }?.let {
            BlueOssSettingsEntity.encryptOssSoSettings(
                sdkService.keyStore,
                entity.identityId,
                it
            )
        }
        val ossSidSettings = result.ossSidSettings?.let { I18nHolder.decodeBase64(it) }?.let {
            BlueOssSettingsEntity.encryptOssSidSettings(
                sdkService.keyStore,
                entity.identityId,
                it
            )
        }

        // A row is written only if at least one setting came back. For example, ossSo present and
        // ossSid null stores a row with a null ossSid; with both null, nothing is inserted.
        if (ossSoSettings != null || ossSidSettings != null) {
            val ossSettings = BlueOssSettingsEntity(
                entity.identityId,
                ossSoSettings,
                ossSidSettings
            )
            sdkService.appDatabase.ossSettingsDao().insertAll(ossSettings)

        }

    }


}
