/*
 * Inserts one device entity in its own transaction through DeviceDaoImpl's insertion adapter and
 * returns the new SQLite row id.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessDeviceEntity;

import java.util.concurrent.Callable;

public final class DeviceInsertCallable
implements Callable<Long> {
    public final BlueAccessDeviceEntity entity;
    public final DeviceDaoImpl dao;

    public DeviceInsertCallable(DeviceDaoImpl deviceDao, BlueAccessDeviceEntity blueAccessDeviceEntity) {
        this.dao = deviceDao;
        this.entity = blueAccessDeviceEntity;
    }

    @Override
    @NonNull
    public Long call() {
        // If setTransactionSuccessful is not reached, endTransaction discards the insert.
        this.dao.__db.beginTransaction();
        try {
            Long l = this.dao.__insertionAdapterOfBlueAccessDeviceEntity.insertAndReturnId(this.entity);
            this.dao.__db.setTransactionSuccessful();
            return l;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
