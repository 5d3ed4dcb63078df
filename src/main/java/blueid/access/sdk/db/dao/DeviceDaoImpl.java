/*
 * Stores, deletes and looks up rows of the devices table through one Room database. Inserts
 * suspend while CoroutinesRoom runs a Callable, which is handed this DAO, in a write transaction.
 * The delete and the lookup block the calling thread. The constructor builds the insertion adapter
 * and the reusable delete statement once from that database, and each blocking call frees its
 * statement or query in a finally block.
 */
package blueid.access.sdk.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessDeviceEntity;

import kotlin.coroutines.Continuation;

public final class DeviceDaoImpl
implements DeviceRepository {
    public final RoomDatabase __db;
    public final DeviceInsertionAdapter __insertionAdapterOfBlueAccessDeviceEntity;
    public final DeviceDeleteStatement __preparedStmtOfDeleteByIdentityId;

    public DeviceDaoImpl(BlueAppDatabase blueAppDatabase) {
        this.__db = blueAppDatabase;
        this.__insertionAdapterOfBlueAccessDeviceEntity = new DeviceInsertionAdapter(blueAppDatabase);
        this.__preparedStmtOfDeleteByIdentityId = new DeviceDeleteStatement(blueAppDatabase);
    }

    public final void deleteByIdentityId(String string) {
        // Room throws here if a suspending transaction is open on this thread, so this blocking
        // write stays out of coroutine transactions.
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteByIdentityId.acquire();
        stmt.bindString(1, string);
        try {
            this.__db.beginTransaction();
            try {
                // Removes all device rows of the identity; zero matching rows is not an error.
                stmt.executeUpdateDelete();
                // Without this mark, endTransaction rolls the delete back, which is what happens
                // when executeUpdateDelete throws.
                this.__db.setTransactionSuccessful();
            }
            finally {
                this.__db.endTransaction();
            }
        }
        finally {
            this.__preparedStmtOfDeleteByIdentityId.release(stmt);
        }
    }

    public Object insert(BlueAccessDeviceEntity object, Continuation continuation) {
        BlueAccessDeviceEntity blueAccessDeviceEntity = (BlueAccessDeviceEntity) object;
        // The true flag runs the insert inside a transaction. The returned Object is either the
        // row id or the coroutine suspension marker, as for any suspend function called from Java.
        return CoroutinesRoom.execute(this.__db, true, new DeviceInsertCallable(this, blueAccessDeviceEntity), continuation);
    }

    public Object insertAll(BlueAccessDeviceEntity[] objects, Continuation continuation) {
        BlueAccessDeviceEntity[] blueAccessDeviceEntityArray = (BlueAccessDeviceEntity[]) objects;
        // The whole array is written in one transaction, so if the callable throws, none of the
        // batch is committed.
        return CoroutinesRoom.execute(this.__db, true, new DeviceArrayInsertCallable(this, blueAccessDeviceEntityArray), continuation);
    }

    public RoomDatabase getDb() {
        return this.__db;
    }

    /**
     * Blocking lookup of a device by its id. A device kept for several identities gives the first
     * row found, null when none matches.
     */
    public BlueAccessDeviceEntity getByDeviceId(String deviceId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE deviceId = ?", 1);
        query.bindString(1, deviceId);
        this.__db.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            // Indexes are looked up by name and throw when a column is missing, so a schema change
            // fails here rather than reading the wrong column.
            int identityIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "identityId");
            int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
            int objectIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "objectId");
            int objectNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "objectName");
            int deviceStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceStatus");
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new BlueAccessDeviceEntity(cursor.getString(identityIdIndex), cursor.getString(deviceIdIndex),
                    cursor.getInt(objectIdIndex),
                    cursor.isNull(objectNameIndex) ? null : cursor.getString(objectNameIndex),
                    cursor.isNull(deviceStatusIndex) ? null : cursor.getString(deviceStatusIndex));
        } finally {
            cursor.close();
            query.release();
        }
    }
}
