/*
 * Inserts one identity entity through IdentityDaoImpl's insertion adapter in its own transaction
 * and returns its SQLite row id.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessIdentityEntity;

import java.util.concurrent.Callable;

public final class IdentityInsertCallable
implements Callable<Long> {
    public final BlueAccessIdentityEntity entity;
    public final IdentityDaoImpl dao;

    public IdentityInsertCallable(IdentityDaoImpl identityDaoImpl, BlueAccessIdentityEntity blueAccessIdentityEntity) {
        this.dao = identityDaoImpl;
        this.entity = blueAccessIdentityEntity;
    }

    @Override
    @NonNull
    public Long call() {
        // If the adapter throws, setTransactionSuccessful is never called, so endTransaction rolls
        // the insert back.
        this.dao.__db.beginTransaction();
        try {
            Long l = this.dao.__insertionAdapterOfBlueAccessIdentityEntity.insertAndReturnId(this.entity);
            this.dao.__db.setTransactionSuccessful();
            return l;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
