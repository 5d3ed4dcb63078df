/*
 * Inserts a batch of credential entities in one database transaction and returns their row ids,
 * one per entity in array order. It uses the owning CredentialDao's database and insertion
 * adapter, and CredentialDao.insertAll hands it to CoroutinesRoom.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessCredentialEntity;

import java.util.List;
import java.util.concurrent.Callable;

public final class CredentialArrayInsertCallable
implements Callable<List<Long>> {
    public final BlueAccessCredentialEntity[] entities;
    public final CredentialDao dao;

    public CredentialArrayInsertCallable(CredentialDao credentialDao, BlueAccessCredentialEntity[] blueAccessCredentialEntityArray) {
        this.dao = credentialDao;
        this.entities = blueAccessCredentialEntityArray;
    }

    @Override
    @NonNull
    public List<Long> call() {
        // All rows share this transaction, so if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction in the finally block rolls back the whole batch.
        this.dao.__db.beginTransaction();
        try {
            List<Long> list = this.dao.__insertionAdapterOfBlueAccessCredentialEntity.insertAndReturnIdsList(this.entities);
            this.dao.__db.setTransactionSuccessful();
            return list;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
