/*
 * Inserts or replaces one terminal public key row inside a transaction and returns the row id the
 * adapter reports. If the insert throws, the success mark is never set and endTransaction rolls
 * the write back.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity;

import java.util.concurrent.Callable;

public final class TerminalPublicKeyInsertCallable implements Callable<Long> {
    public TerminalPublicKeyInsertCallable(TerminalPublicKeyDaoImpl dao, BlueTerminalPublicKeyEntity entity) {
        this.dao = dao;
        this.entity = entity;
    }

    @Override
    @NonNull
    public Long call() {
        dao.database.beginTransaction();

        Long id;
        try {
            id = dao.insertionAdapter.insertAndReturnId(entity);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }

        return id;
    }

    public final TerminalPublicKeyDaoImpl dao;

    public final BlueTerminalPublicKeyEntity entity;

}
