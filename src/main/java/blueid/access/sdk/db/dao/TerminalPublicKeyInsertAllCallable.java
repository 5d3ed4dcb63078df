/*
 * Inserts or replaces a batch of terminal public key rows in one transaction and returns their row
 * ids in array order. A failure on any row skips setTransactionSuccessful, so endTransaction rolls
 * back the whole batch and the exception propagates.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity;

import java.util.List;
import java.util.concurrent.Callable;

public final class TerminalPublicKeyInsertAllCallable implements Callable<List<Long>> {
    public TerminalPublicKeyInsertAllCallable(TerminalPublicKeyDaoImpl dao, BlueTerminalPublicKeyEntity[] entities) {
        this.dao = dao;
        this.entities = entities;
    }

    @Override
    @NonNull
    public List<Long> call() {
        dao.database.beginTransaction();

        List<Long> ids;
        try {
            ids = dao.insertionAdapter.insertAndReturnIdsList(entities);
            dao.database.setTransactionSuccessful();
        } finally {
            dao.database.endTransaction();
        }

        return ids;
    }

    public final TerminalPublicKeyDaoImpl dao;

    public final BlueTerminalPublicKeyEntity[] entities;
}
