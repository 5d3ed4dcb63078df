/*
 * Inserts or replaces one JWT row inside a transaction and returns the row id the adapter reports.
 * A throwing insert skips setTransactionSuccessful, so endTransaction rolls the write back and no
 * id is returned.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueAccessIdentityJWT;

import java.util.concurrent.Callable;

public final class IdentityJwtInsertCallable implements Callable<Long> {
    public IdentityJwtInsertCallable(IdentityJwtDaoImpl dao, BlueAccessIdentityJWT jwt) {
        this.dao = dao;
        this.jwt = jwt;
    }

    @Override
    @NonNull
    public Long call() {
        dao.database.beginTransaction();

        Long id;
        try {
            id = dao.insertionAdapter.insertAndReturnId(jwt);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }

        return id;
    }

    public final IdentityJwtDaoImpl dao;
    public final BlueAccessIdentityJWT jwt;
}
