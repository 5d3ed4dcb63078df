/*
 * Inserts an array of device entities in a single transaction and returns one row id per entity,
 * in array order, through the insertion adapter held by DeviceDaoImpl.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessDeviceEntity;

import java.util.List;
import java.util.concurrent.Callable;

public final class DeviceArrayInsertCallable
implements Callable<List<Long>> {
    public final BlueAccessDeviceEntity[] entities;
    public final DeviceDaoImpl dao;

    public DeviceArrayInsertCallable(DeviceDaoImpl deviceDao, BlueAccessDeviceEntity[] blueAccessDeviceEntityArray) {
        this.dao = deviceDao;
        this.entities = blueAccessDeviceEntityArray;
    }

    @Override
    @NonNull
    public List<Long> call() {
        // A failure on any element skips setTransactionSuccessful, so endTransaction rolls back
        // every row of the batch.
        this.dao.__db.beginTransaction();
        try {
            List<Long> list = this.dao.__insertionAdapterOfBlueAccessDeviceEntity.insertAndReturnIdsList(this.entities);
            this.dao.__db.setTransactionSuccessful();
            return list;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
