/*
 * Inserts an array of identity entities as one transaction through IdentityDaoImpl's insertion
 * adapter and returns their row ids in array order.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessIdentityEntity;

import java.util.List;
import java.util.concurrent.Callable;

public final class IdentityArrayInsertCallable
implements Callable<List<Long>> {
    public final BlueAccessIdentityEntity[] entities;
    public final IdentityDaoImpl dao;

    public IdentityArrayInsertCallable(IdentityDaoImpl identityDaoImpl, BlueAccessIdentityEntity[] blueAccessIdentityEntityArray) {
        this.dao = identityDaoImpl;
        this.entities = blueAccessIdentityEntityArray;
    }

    @Override
    @NonNull
    public List<Long> call() {
        // Any exception inside the try leaves the transaction unmarked, so endTransaction rolls
        // back the rows already written in this batch.
        this.dao.__db.beginTransaction();
        try {
            List<Long> list = this.dao.__insertionAdapterOfBlueAccessIdentityEntity.insertAndReturnIdsList(this.entities);
            this.dao.__db.setTransactionSuccessful();
            return list;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
