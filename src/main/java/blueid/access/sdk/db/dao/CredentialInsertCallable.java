/*
 * Inserts one credential in its own transaction and returns its SQLite row id;
 * CredentialDao.insert passes it to CoroutinesRoom for execution.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessCredentialEntity;

import java.util.concurrent.Callable;

public final class CredentialInsertCallable
implements Callable<Long> {
    public final BlueAccessCredentialEntity entity;
    public final CredentialDao dao;

    public CredentialInsertCallable(CredentialDao credentialDao, BlueAccessCredentialEntity blueAccessCredentialEntity) {
        this.dao = credentialDao;
        this.entity = blueAccessCredentialEntity;
    }

    @Override
    @NonNull
    public Long call() {
        // If the insert throws, setTransactionSuccessful is never reached, so endTransaction rolls
        // the change back.
        this.dao.__db.beginTransaction();
        try {
            Long l = this.dao.__insertionAdapterOfBlueAccessCredentialEntity.insertAndReturnId(this.entity);
            this.dao.__db.setTransactionSuccessful();
            return l;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
