/*
 * Reads and writes cached JWT rows in the identitiesjwt table. Each insert and the delete is
 * wrapped in a callable and handed to CoroutinesRoom.execute, which runs it as suspending work.
 * The lookup by identity runs a blocking query on the caller's thread instead. The constructor
 * builds the insertion adapter and the shared delete statement once. The callables reach them, and
 * the database, through this object's public fields.
 */
package blueid.access.sdk.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessIdentityJWT;

import kotlin.coroutines.Continuation;

public final class IdentityJwtDaoImpl implements IdentityJwtDao {
    public IdentityJwtDaoImpl(BlueAppDatabase database) {
        this.database = database;
        this.insertionAdapter = new IdentityJwtInsertionAdapter(database);
        this.deleteStatement = new IdentityJwtDeleteStatement(database);
    }

    public Object insert(BlueAccessIdentityJWT item, Continuation continuation) {
        BlueAccessIdentityJWT jwt = (BlueAccessIdentityJWT) item;
        // The true flag runs the callable inside a transaction. The Object returned is the
        // coroutine result: either the new row id or a suspension marker.
        return CoroutinesRoom.execute(IdentityJwtDaoImpl.this.database, true, new IdentityJwtInsertCallable(this, jwt), continuation);
    }

    public Object insertAll(BlueAccessIdentityJWT[] items, Continuation continuation) {
        BlueAccessIdentityJWT[] jwts = (BlueAccessIdentityJWT[]) items;
        return CoroutinesRoom.execute(IdentityJwtDaoImpl.this.database, true, new IdentityJwtInsertAllCallable(this, jwts), continuation);
    }

    /**
     * Blocking lookup of the cached JWT of one identity; null when none is stored.
     */
    public BlueAccessIdentityJWT get(String identityId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM identitiesjwt WHERE identityId = ?", 1);
        query.bindString(1, identityId);
        // Fails fast when called from inside a suspending transaction, where this blocking read
        // must not run.
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int identityIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "identityId");
            int jwtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "jwt");
            int expiresAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "expiresAt");
            // Only the first row is read, and an empty result gives null rather than throwing.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new BlueAccessIdentityJWT(cursor.getString(identityIdIndex), cursor.getString(jwtIndex), cursor.getLong(expiresAtIndex));
        } finally {
            // Both steps run on every path, including a throw from the column lookups, so the
            // cursor is closed and the query goes back to Room's pool.
            cursor.close();
            query.release();
        }
    }

    public Object deleteById(String identityId, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new IdentityJwtDeleteCallable(this, identityId), continuation);
    }

    /**
     * Public so that the callables this class builds can open transactions and reach the adapter
     * and the statement.
     */
    public final RoomDatabase database;

    public final IdentityJwtInsertionAdapter insertionAdapter;

    public final IdentityJwtDeleteStatement deleteStatement;
}
