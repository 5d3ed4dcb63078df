/*
 * Inserts or replaces a batch of terminal token rows in one transaction on the dao's __db, through
 * its __insertionAdapterOfBlueTerminalTokenEntity, and returns the row ids in array order. If any
 * row fails, the success mark is skipped and endTransaction rolls back every row of the batch.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueTerminalTokenEntity;

import java.util.List;
import java.util.concurrent.Callable;

public final class TerminalTokenInsertAllCallable implements Callable<List<Long>> {
    public TerminalTokenInsertAllCallable(TerminalTokenDao2 dao, BlueTerminalTokenEntity[] entities) {
        this.dao = dao;
        this.entities = entities;
    }

    @Override
    @NonNull
    public List<Long> call() {
        dao.__db.beginTransaction();

        List<Long> ids;
        try {
            ids = dao.__insertionAdapterOfBlueTerminalTokenEntity.insertAndReturnIdsList(entities);
            dao.__db.setTransactionSuccessful();
        } finally {
            dao.__db.endTransaction();
        }

        return ids;
    }

    public final TerminalTokenDao2 dao;
    public final BlueTerminalTokenEntity[] entities;
}
