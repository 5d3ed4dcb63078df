package blueid.access.sdk.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessDeviceEntity;

import kotlin.coroutines.Continuation;

/**
 * Device DAO holding the insertion adapter and the shared delete-by-identity statement.
 */
public final class DeviceDao
implements DeviceRepository {
    public final RoomDatabase __db;
    public final DeviceInsertionAdapter __insertionAdapterOfBlueAccessDeviceEntity;
    public final DeviceDeleteStatement __preparedStmtOfDeleteByIdentityId;

    public DeviceDao(BlueAppDatabase blueAppDatabase) {
        this.__db = blueAppDatabase;
        this.__insertionAdapterOfBlueAccessDeviceEntity = new DeviceInsertionAdapter(blueAppDatabase);
        this.__preparedStmtOfDeleteByIdentityId = new DeviceDeleteStatement(blueAppDatabase);
    }

    /**
     * Blocking delete of all devices for one identity. It must not be called inside a suspending
     * transaction, and assertNotSuspendingTransaction enforces this.
     */
    public final void deleteByIdentityId(String string) {
        this.__db.assertNotSuspendingTransaction();
        // The acquire and release pair keeps the shared statement reusable. Release happens even
        // when the transaction throws.
        SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteByIdentityId.acquire();
        stmt.bindString(1, string);
        try {
            this.__db.beginTransaction();
            try {
                stmt.executeUpdateDelete();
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

    /**
     * Suspend bridge. A wrong argument type fails on the cast, and true makes the insert run as a
     * transaction.
     */
    public Object insert(Object object, Continuation continuation) {
        BlueAccessDeviceEntity blueAccessDeviceEntity = (BlueAccessDeviceEntity) object;
        return CoroutinesRoom.execute(this.__db, true, new DeviceInsertCallable(this, blueAccessDeviceEntity), continuation);
    }

    public Object insertAll(Object[] objects, Continuation continuation) {
        BlueAccessDeviceEntity[] blueAccessDeviceEntityArray = (BlueAccessDeviceEntity[]) objects;
        return CoroutinesRoom.execute(this.__db, true, new DeviceArrayInsertCallable(this, blueAccessDeviceEntityArray), continuation);
    }
}
