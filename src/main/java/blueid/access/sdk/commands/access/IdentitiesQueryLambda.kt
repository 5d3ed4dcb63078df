/*
 * Loads stored identities from Room and returns them as one BlueIdentitiesList, filtered by device
 * id, by credential type, by both, or not at all. invokeSuspend works as a resumable state
 * machine. On label 0 it picks a query based on which of deviceId and credentialType are set. The
 * three Room paths that may suspend first save the list and a label of 1, 2 or 3, so that a later
 * call resumes in the shared branch with the query result. The device-only path runs two blocking
 * queries and never suspends. invoke starts a fresh copy through create.
 */
package blueid.access.sdk.commands.access

import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import androidx.room.util.StringUtil
import blueid.access.sdk.db.converters.BlueTimestampConverters
import blueid.access.sdk.db.dao.AllIdentitiesCallable
import blueid.access.sdk.db.dao.DeviceDaoImpl
import blueid.access.sdk.db.dao.IdentitiesByDeviceAndRoleCallable
import blueid.access.sdk.db.dao.IdentitiesByRoleCallable
import blueid.access.sdk.db.dao.IdentityDaoImpl
import blueid.access.sdk.entities.BlueAccessDeviceEntity
import blueid.access.sdk.entities.BlueAccessIdentityEntity
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

/**
 * deviceId and credentialType choose the query, and withPrivateKey chooses how each entity becomes
 * a BlueIdentity; create copies all four unchanged.
 */
internal class IdentitiesQueryLambda(
    private val deviceId: String?,
    private val credentialType: BlueCore.BlueCredentialType?,
    private val command: BlueAccessGetIdentitiesCommand,
    private val withPrivateKey: Boolean,
    completion: Continuation<Any?>?,
) {

    /**
     * Keeps the output list across a suspension because the local copy does not survive it. It is
     * read back on resume with !!, so it must be set before any suspending call.
     */
    private var identities: ArrayList<BlueSDK.BlueIdentity>? = null
    /**
     * 0 means not started, and 1, 2 or 3 name the suspending query being awaited; any other value
     * makes invokeSuspend throw.
     */
    private var label: Int = 0

    suspend fun invokeSuspend(result: Result<Any?>): Any {
        val identities: ArrayList<BlueSDK.BlueIdentity>
        val entities: List<BlueAccessIdentityEntity>

        when (this.label) {
            0 -> {
                // At the start the passed Result is normally success(Unit); a failure is rethrown
                // here before any query runs.
                result.getOrThrow()

                identities = ArrayList()

                // With both filters set the join is used, deviceId alone uses two blocking
                // lookups, credentialType alone filters by role, and neither set reads all
                // identities.
                entities = if (deviceId != null && credentialType != null) {
                    val identityDao = command.sdkService.database.identityDao() as IdentityDaoImpl
                    // The list and label are stored before the query so that a suspended run can
                    // resume in the 1, 2, 3 branch.
                    this.identities = identities
                    this.label = 1
                    // The inner join yields one row per matching device row, so an identity linked
                    // twice to the same deviceId is returned twice.
                    val query = RoomSQLiteQuery.acquire(
                        "\n    SELECT i.*\n    FROM identities AS i\n    INNER JOIN devices AS d\n      ON d.identityId = i.identityId\n    WHERE d.deviceId = ?\n      AND i.identityRole = ?\n  ",
                        2
                    )
                    query.bindString(1, deviceId)
                    // The role column holds the credential type's enum number, bound here as a
                    // long; rows are read back with forNumber on the same number.
                    query.bindLong(2, credentialType.number.toLong())
                    val signal = DBUtil.createCancellationSignal()
                    // If this call returns COROUTINE_SUSPENDED, that marker is returned as is, and
                    // the 1, 2, 3 branch then expects the rows as result on the next call.
                    val value = CoroutinesRoom.execute(
                        identityDao.db, false, signal!!,
                        IdentitiesByDeviceAndRoleCallable(identityDao, query)
                    )
                    if (value === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    // When the call does not suspend, the rows come back directly and go on to the
                    // mapping below, with the label left at 1.
                    value as List<BlueAccessIdentityEntity>
                } else if (deviceId != null) {
                    // Blocking lookup: devices with this id, then the identities they belong to
                    val deviceDao = command.sdkService.database.deviceDao() as DeviceDaoImpl
                    // Each device row with this id gives one identityId, and several identities
                    // can hold rows for the same deviceId.
                    val deviceQuery = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE deviceId = ?", 1)
                    deviceQuery.bindString(1, deviceId)
                    deviceDao.db.assertNotSuspendingTransaction()
                    val deviceCursor = DBUtil.query(deviceDao.db, deviceQuery, false, null)
                    val data = try {
                        val identityIdIndex = CursorUtil.getColumnIndexOrThrow(deviceCursor, "identityId")
                        val deviceIdIndex = CursorUtil.getColumnIndexOrThrow(deviceCursor, "deviceId")
                        val objectIdIndex = CursorUtil.getColumnIndexOrThrow(deviceCursor, "objectId")
                        val objectNameIndex = CursorUtil.getColumnIndexOrThrow(deviceCursor, "objectName")
                        val deviceStatusIndex = CursorUtil.getColumnIndexOrThrow(deviceCursor, "deviceStatus")
                        // Sized from the cursor's row count so the list does not grow while it
                        // fills.
                        val devices = ArrayList<BlueAccessDeviceEntity>(deviceCursor.count)
                        while (deviceCursor.moveToNext()) {
                            val entityIdentityId = deviceCursor.getString(identityIdIndex)
                            val entityDeviceId = deviceCursor.getString(deviceIdIndex)
                            val objectId = deviceCursor.getInt(objectIdIndex)
                            val objectName =
                                if (deviceCursor.isNull(objectNameIndex)) null else deviceCursor.getString(objectNameIndex)
                            val deviceStatus =
                                if (deviceCursor.isNull(deviceStatusIndex)) null else deviceCursor.getString(deviceStatusIndex)
                            devices.add(
                                BlueAccessDeviceEntity(entityIdentityId, entityDeviceId, objectId, objectName, deviceStatus)
                            )
                        }
                        devices
                    } finally {
                        deviceCursor.close()
                        deviceQuery.release()
                    }
                    // identityIds keeps one entry per device row, duplicates included; the IN
                    // filter below still returns each identity only once.
                    val identityIds = data.map { entity -> entity.identityId }.toList()

                    val identityDao = command.sdkService.database.identityDao() as IdentityDaoImpl
                    // The IN list gets one placeholder per collected id, and the query is acquired
                    // with that many arguments. With no devices, nothing is appended between the
                    // parentheses and no argument is bound.
                    val builder = StringUtil.newStringBuilder()
                    builder.append("SELECT * FROM identities WHERE identityId IN (")
                    val size = identityIds.size
                    StringUtil.appendPlaceholders(builder, size)
                    builder.append(")")
                    val identityQuery = RoomSQLiteQuery.acquire(builder.toString(), size)
                    var argIndex = 1
                    // SQLite arguments are numbered from 1, so argIndex starts there and follows
                    // the order of identityIds.
                    for (identityId in identityIds) {
                        identityQuery.bindString(argIndex, identityId)
                        argIndex++
                    }
                    identityDao.db.assertNotSuspendingTransaction()
                    val identityCursor = DBUtil.query(identityDao.db, identityQuery, false, null)
                    try {
                        // Columns are looked up by name, so a missing column throws before any row
                        // is read, and the finally block still closes the cursor.
                        val identityIdIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "identityId")
                        val encryptedPrivateKeyIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "encryptedPrivateKey")
                        val identityRoleIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "identityRole")
                        val organisationIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "organisation")
                        val siteIdIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "siteId")
                        val nameIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "name")
                        val descriptionIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "description")
                        val receiverNameIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "receiverName")
                        val validFromIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "validFrom")
                        val validToIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "validTo")
                        val organisationNameIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "organisationName")
                        val siteNameIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "siteName")
                        val statusIndex = CursorUtil.getColumnIndexOrThrow(identityCursor, "status")
                        val found = ArrayList<BlueAccessIdentityEntity>(identityCursor.count)
                        while (identityCursor.moveToNext()) {
                            val identityId = identityCursor.getString(identityIdIndex)
                            val encryptedPrivateKey = identityCursor.getBlob(encryptedPrivateKeyIndex)
                            // identityRole is stored as the enum number and turned back with
                            // forNumber; name, description, receiverName, organisationName and
                            // siteName turn SQL NULL into null.
                            val identityRole =
                                BlueCore.BlueCredentialType.forNumber(identityCursor.getInt(identityRoleIndex))
                            val organisation = identityCursor.getString(organisationIndex)
                            val siteId = identityCursor.getInt(siteIdIndex)
                            val name =
                                if (identityCursor.isNull(nameIndex)) null else identityCursor.getString(nameIndex)
                            val description =
                                if (identityCursor.isNull(descriptionIndex)) null else identityCursor.getString(descriptionIndex)
                            val receiverName =
                                if (identityCursor.isNull(receiverNameIndex)) null else identityCursor.getString(receiverNameIndex)
                            // validFrom and validTo pass the stored text, or null for SQL NULL, to
                            // BlueTimestampConverters.toBlueLocalTimestamp.
                            val validFrom = BlueTimestampConverters.toBlueLocalTimestamp(
                                if (identityCursor.isNull(validFromIndex)) null else identityCursor.getString(validFromIndex)
                            )
                            val validTo = BlueTimestampConverters.toBlueLocalTimestamp(
                                if (identityCursor.isNull(validToIndex)) null else identityCursor.getString(validToIndex)
                            )
                            val organisationName =
                                if (identityCursor.isNull(organisationNameIndex)) null else identityCursor.getString(organisationNameIndex)
                            val siteName =
                                if (identityCursor.isNull(siteNameIndex)) null else identityCursor.getString(siteNameIndex)
                            // status is read as non-null text and turned into an IdentityStatus by
                            // fromStatus.
                            val status = IdentityStatus.fromStatus(identityCursor.getString(statusIndex))
                            found.add(
                                BlueAccessIdentityEntity(
                                    identityId, encryptedPrivateKey, identityRole, organisation, siteId, name,
                                    description, receiverName, validFrom, validTo, organisationName, siteName, status
                                )
                            )
                        }
                        found
                    } finally {
                        identityCursor.close()
                        identityQuery.release()
                    }
                } else if (credentialType != null) {
                    val identityDao = command.sdkService.database.identityDao() as IdentityDaoImpl
                    this.identities = identities
                    // Label 2 marks the role-only query, so a resumed call uses its rows.
                    this.label = 2
                    val query = RoomSQLiteQuery.acquire("SELECT * FROM identities WHERE identityRole = ?", 1)
                    query.bindLong(1, credentialType.number.toLong())
                    val signal = DBUtil.createCancellationSignal()
                    val value = CoroutinesRoom.execute(
                        identityDao.db, false, signal!!,
                        IdentitiesByRoleCallable(identityDao, query)
                    )
                    if (value === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    value as List<BlueAccessIdentityEntity>
                } else {
                    val identityDao = command.sdkService.database.identityDao() as IdentityDaoImpl
                    this.identities = identities
                    // Label 3 marks the unfiltered query, which has no arguments to bind.
                    this.label = 3
                    val query = RoomSQLiteQuery.acquire("SELECT * FROM identities", 0)
                    val signal = DBUtil.createCancellationSignal()
                    val value = CoroutinesRoom.execute(
                        identityDao.db, false, signal!!,
                        AllIdentitiesCallable(identityDao, query)
                    )
                    if (value === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    value as List<BlueAccessIdentityEntity>
                }
            }
            // Resumed after one of the suspending queries
            1, 2, 3 -> {
                // On resume the list saved before suspending is taken back, and the query's rows,
                // or its failure, arrive in result.
                identities = this.identities!!
                entities = result.getOrThrow() as List<BlueAccessIdentityEntity>
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }

        // withPrivateKey picks the conversion that also uses the SDK key store; otherwise
        // identities are converted without it.
        val protoList = entities.map { entity ->
            if (withPrivateKey) {
                entity.toBlueAccessIdentityWithPrivateKey(command.sdkService.keyStore)
            } else {
                entity.toBlueAccessIdentity()
            }
        }
        // identities starts empty on label 0, so the output holds exactly the converted entities,
        // in query order.
        identities.addAll(protoList)

        // No matching rows give an empty BlueIdentitiesList rather than an error.
        return BlueSDK.BlueIdentitiesList.newBuilder()
            .addAllIdentities(identities)
            .build()
    }

    /**
     * Builds a new instance with the same captured arguments and the given completion; value is
     * not used.
     */
    fun create(value: Any?, completion: Continuation<*>): IdentitiesQueryLambda {
        return IdentitiesQueryLambda(
            deviceId,
            credentialType,
            command,
            withPrivateKey,
            completion as Continuation<Any?>
        )
    }

    /**
     * Each call starts a fresh instance at label 0 with success(Unit). p1 must be a CoroutineScope
     * and p2 a continuation, or the casts throw.
     */
    suspend operator fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as Continuation<Any?>) as IdentitiesQueryLambda)
            .invokeSuspend(Result.success(Unit))
    }
}
