/*
 * Stores and reads terminal tokens; the queries select them by device id, action and identity id,
 * and each row carries an encrypted token blob. Inserts are suspending and go through Callables
 * handed to CoroutinesRoom, while deletes and reads block the current thread. The three read
 * methods bind their arguments into a pooled RoomSQLiteQuery and share one private helper, which
 * maps cursor rows to entities and returns the query to the pool.
 */
package blueid.access.sdk.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.entities.BlueTerminalTokenEntity;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

public final class TerminalTokenDao2
implements TerminalTokenDao {
    public final RoomDatabase __db;
    public final TerminalTokenInsertionAdapter __insertionAdapterOfBlueTerminalTokenEntity;
    /**
     * A shared delete statement reused across calls; each acquire must be paired with a release,
     * as deleteById does.
     */
    public final TerminalTokenDeleteStatement __preparedStmtOfDeleteById;

    public TerminalTokenDao2(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfBlueTerminalTokenEntity = new TerminalTokenInsertionAdapter(roomDatabase);
        this.__preparedStmtOfDeleteById = new TerminalTokenDeleteStatement(roomDatabase);
    }

    public final void deleteById(String string) {
        // Room's guard against making this blocking call inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        // The statement is bound before the transaction begins and released in the outer finally,
        // so it returns for reuse even when the delete throws.
        SupportSQLiteStatement stmt = this.__preparedStmtOfDeleteById.acquire();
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
            this.__preparedStmtOfDeleteById.release(stmt);
        }
    }

    public Object insert(BlueTerminalTokenEntity object, Continuation continuation) {
        BlueTerminalTokenEntity blueTerminalTokenEntity = (BlueTerminalTokenEntity) object;
        // Suspends until the callable's transactional insert finishes, then resumes with the row
        // id.
        return CoroutinesRoom.execute(this.__db, true, new TerminalTokenInsertCallable(this, blueTerminalTokenEntity), continuation);
    }

    public Object insertAll(BlueTerminalTokenEntity[] objects, Continuation continuation) {
        BlueTerminalTokenEntity[] blueTerminalTokenEntityArray = (BlueTerminalTokenEntity[]) objects;
        return CoroutinesRoom.execute(this.__db, true, new TerminalTokenInsertAllCallable(this, blueTerminalTokenEntityArray), continuation);
    }

    public List<BlueTerminalTokenEntity> findByIdentity(String identityId) {
        // The argument count passed to acquire must equal the number of placeholders, here 1; the
        // helper releases the query afterwards.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalTokens WHERE identityId = ?", 1);
        query.bindString(1, identityId);
        return query(query);
    }

    /**
     * The token of one device, action and identity; null when none is stored.
     */
    public BlueTerminalTokenEntity findEntityTokenWithActionKeyAndIdentityId(String deviceId, String action, String identityId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalTokens WHERE deviceId = ? AND action = ? AND identityId = ?", 3);
        query.bindString(1, deviceId);
        query.bindString(2, action);
        query.bindString(3, identityId);
        List<BlueTerminalTokenEntity> entities = query(query);
        // If several rows match, only the first one the cursor returns is kept. The query has no
        // ORDER BY, so SQLite decides which row that is.
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * The tokens of every identity for one device and action.
     */
    public List<BlueTerminalTokenEntity> getTerminalTokensWithAction(String deviceId, String action) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalTokens WHERE deviceId = ? AND action = ?", 2);
        query.bindString(1, deviceId);
        query.bindString(2, action);
        return query(query);
    }

    /**
     * Blocking read of every row the query selects. The query is released afterwards.
     */
    private List<BlueTerminalTokenEntity> query(RoomSQLiteQuery query) {
        this.__db.assertNotSuspendingTransaction();
        // Runs the query without copying the cursor and without a cancellation signal.
        Cursor cursor = DBUtil.query(this.__db, query, false, null);
        try {
            // Column indexes are looked up once by name, and a missing column throws instead of
            // reading the wrong field.
            int deviceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceId");
            int actionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "action");
            int identityIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "identityId");
            int encryptedTokenIndex = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedToken");
            // The list is sized from the row count, so an empty result yields an empty list, never
            // null.
            List<BlueTerminalTokenEntity> entities = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                entities.add(new BlueTerminalTokenEntity(cursor.getString(deviceIdIndex), cursor.getString(actionIndex), cursor.getString(identityIdIndex), cursor.getBlob(encryptedTokenIndex)));
            }
            return entities;
        } finally {
            // The cursor is closed and the pooled query released even when reading a row throws.
            cursor.close();
            query.release();
        }
    }
}
