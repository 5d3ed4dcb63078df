package blueid.access.sdk.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.entities.BlueTerminalTokenEntity;

import kotlin.coroutines.Continuation;

/**
 * DAO for terminal tokens. The insertion adapter and the reusable delete statement both use the
 * same database.
 */
public final class TerminalTokenDao2
implements TerminalTokenDao {
    public final RoomDatabase __db;
    public final TerminalTokenInsertionAdapter __insertionAdapterOfBlueTerminalTokenEntity;
    public final TerminalTokenDeleteStatement __preparedStmtOfDeleteById;

    public TerminalTokenDao2(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfBlueTerminalTokenEntity = new TerminalTokenInsertionAdapter(roomDatabase);
        this.__preparedStmtOfDeleteById = new TerminalTokenDeleteStatement(roomDatabase);
    }

    /**
     * This is a blocking call. assertNotSuspendingTransaction stops it from running inside a
     * coroutine transaction.
     */
    public final void deleteById(String string) {
        this.__db.assertNotSuspendingTransaction();
        // The shared statement is released in the outer finally, after endTransaction. Other
        // callers can then reuse it even if the delete throws.
        SupportSQLiteStatement stmt = ((SharedSQLiteStatement) this.__preparedStmtOfDeleteById).acquire();
        stmt.bindString(1, string);
        try {
            this.__db.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.__db.setTransactionSuccessful();
            }
            finally {
                this.__db.endTransaction();
            }
        }
        finally {
            ((SharedSQLiteStatement) this.__preparedStmtOfDeleteById).release(stmt);
        }
    }

    /**
     * Object and Continuation make up the compiled form of a suspend function. The true flag runs
     * the callable as a write transaction.
     */
    public Object insert(Object object, Continuation continuation) {
        BlueTerminalTokenEntity blueTerminalTokenEntity = (BlueTerminalTokenEntity) object;
        return CoroutinesRoom.execute(this.__db, true, new TerminalTokenInsertCallable(this, blueTerminalTokenEntity), continuation);
    }

    public Object insertAll(Object[] objects, Continuation continuation) {
        BlueTerminalTokenEntity[] blueTerminalTokenEntityArray = (BlueTerminalTokenEntity[]) objects;
        return CoroutinesRoom.execute(this.__db, true, new TerminalTokenInsertAllCallable(this, blueTerminalTokenEntityArray), continuation);
    }
}
