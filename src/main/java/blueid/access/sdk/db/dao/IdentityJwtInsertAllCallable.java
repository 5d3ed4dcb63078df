/*
 * Inserts or replaces a batch of JWT rows in one transaction and returns their row ids in array
 * order. If any row fails, setTransactionSuccessful is skipped, so endTransaction rolls back every
 * row written so far and the exception reaches the caller.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessIdentityJWT;

import java.util.List;
import java.util.concurrent.Callable;

public final class IdentityJwtInsertAllCallable implements Callable<List<Long>> {
    public IdentityJwtInsertAllCallable(IdentityJwtDaoImpl dao, BlueAccessIdentityJWT[] jwts) {
        this.dao = dao;
        this.jwts = jwts;
    }

    @Override
    @NonNull
    public List<Long> call() {
        dao.database.beginTransaction();

        List<Long> ids;
        try {
            ids = dao.insertionAdapter.insertAndReturnIdsList(jwts);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }

        return ids;
    }

    public final IdentityJwtDaoImpl dao;
    public final BlueAccessIdentityJWT[] jwts;
}
