/*
 * Inserts one terminal token through TerminalTokenDao2's insertion adapter in its own transaction
 * and returns the row id; TerminalTokenDao2.insert hands it to CoroutinesRoom.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;

import blueid.access.sdk.entities.BlueTerminalTokenEntity;

import java.util.concurrent.Callable;

public final class TerminalTokenInsertCallable
implements Callable<Long> {
    public final BlueTerminalTokenEntity entity;
    public final TerminalTokenDao2 dao;

    public TerminalTokenInsertCallable(TerminalTokenDao2 terminalTokenDao2, BlueTerminalTokenEntity blueTerminalTokenEntity) {
        this.dao = terminalTokenDao2;
        this.entity = blueTerminalTokenEntity;
    }

    @Override
    @NonNull
    public Long call() {
        // A throw before setTransactionSuccessful makes endTransaction roll the insert back.
        this.dao.__db.beginTransaction();
        try {
            Long l = this.dao.__insertionAdapterOfBlueTerminalTokenEntity.insertAndReturnId(this.entity);
            this.dao.__db.setTransactionSuccessful();
            return l;
        }
        finally {
            this.dao.__db.endTransaction();
        }
    }
}
