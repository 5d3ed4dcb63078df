/*
 * Reads every device row stored for one identity straight from the Room database, converts each
 * entity with toBlueAccessDevice and wraps the results in one BlueAccessDeviceList message. The
 * read is synchronous on the calling thread, and invoke has no point where it suspends.
 */
package blueid.access.sdk.commands.access

import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
import blueid.access.sdk.db.dao.DeviceDaoImpl
import blueid.access.sdk.entities.BlueAccessDeviceEntity
import blueid.access.sdk.pb.BlueSDK
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that returns every stored device of one identity as a BlueAccessDeviceList.
 */
internal class DevicesByIdentityLambda(
    private val command: BlueAccessGetDevicesCommand,
    private val identityId: String,
) {

    suspend operator fun invoke(scope: CoroutineScope): BlueSDK.BlueAccessDeviceList {
        // The cast to DeviceDaoImpl gives access to its db, which the raw query below needs.
        val deviceDao = command.sdkService.database.deviceDao() as DeviceDaoImpl

        // Blocking read of all devices stored for the identity
        val query = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE identityId = ?", 1)
        query.bindString(1, identityId)
        // This is Room's check that the blocking read is not made from within a suspending
        // transaction; it throws otherwise.
        deviceDao.db.assertNotSuspendingTransaction()
        val cursor = DBUtil.query(deviceDao.db, query, false, null)
        val entities = try {
            val identityIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "identityId")
            val deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId")
            val objectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "objectId")
            val objectNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "objectName")
            val deviceStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceStatus")
            val devices = ArrayList<BlueAccessDeviceEntity>(cursor.count)
            while (cursor.moveToNext()) {
                val entityIdentityId = cursor.getString(identityIdIndex)
                val deviceId = cursor.getString(deviceIdIndex)
                // objectId is read as an int, and objectName and deviceStatus turn SQL NULL into
                // null; the other columns are read as they are.
                val objectId = cursor.getInt(objectIdIndex)
                val objectName = if (cursor.isNull(objectNameIndex)) null else cursor.getString(objectNameIndex)
                val deviceStatus = if (cursor.isNull(deviceStatusIndex)) null else cursor.getString(deviceStatusIndex)
                devices.add(BlueAccessDeviceEntity(entityIdentityId, deviceId, objectId, objectName, deviceStatus))
            }
            devices
        } finally {
            cursor.close()
            query.release()
        }

        val list = entities
            .map { entity -> entity.toBlueAccessDevice() }

        // With no rows the list is empty, and an empty BlueAccessDeviceList is returned rather
        // than an error.
        return BlueSDK.BlueAccessDeviceList.newBuilder()
            .addAllDevices(list)
            .build()
    }
}
