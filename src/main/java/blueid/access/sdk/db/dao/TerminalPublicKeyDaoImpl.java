/*
 * Keeps encrypted terminal public keys per identity in the terminalPublicKeys table. Inserts and
 * the delete of one key run as suspending work through CoroutinesRoom.execute. Each goes through a
 * callable that uses this object's public adapter, statements and database. The lookups and the
 * delete of all keys of an identity block the calling thread. Both lookups build a bound query and
 * pass it to the private query helper, which reads every row and then releases the query.
 */
package blueid.access.sdk.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;

public final class TerminalPublicKeyDaoImpl implements TerminalPublicKeyDao {
    public TerminalPublicKeyDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new TerminalPublicKeyInsertionAdapter(database);
        this.deleteStatement = new TerminalPublicKeyDeleteStatement(database);
        this.deleteByKeyStatement = new TerminalPublicKeyDeleteByKeyStatement(database);
    }

    public Object insert(BlueTerminalPublicKeyEntity item, Continuation continuation) {
        BlueTerminalPublicKeyEntity entity = (BlueTerminalPublicKeyEntity) item;
        // Runs in a transaction. The Object returned is either the row id or a suspension marker.
        return CoroutinesRoom.execute(TerminalPublicKeyDaoImpl.this.database, true, new TerminalPublicKeyInsertCallable(this, entity), continuation);
    }

    public Object insertAll(BlueTerminalPublicKeyEntity[] items, Continuation continuation) {
        BlueTerminalPublicKeyEntity[] entities = (BlueTerminalPublicKeyEntity[]) items;
        return CoroutinesRoom.execute(TerminalPublicKeyDaoImpl.this.database, true, new TerminalPublicKeyInsertAllCallable(this, entities), continuation);
    }

    /**
     * Returns every key stored for the identity, as a list that is empty when there are none.
     */
    public List<BlueTerminalPublicKeyEntity> findByIdentityId(String identityId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalPublicKeys WHERE identityId = ?", 1);
        query.bindString(1, identityId);
        // The helper takes ownership of the query and releases it, so the query must not be reused
        // here.
        return query(query);
    }

    /**
     * The first stored row of this key, whatever its identity; null when none is stored.
     */
    public BlueTerminalPublicKeyEntity findByKey(String key) {
        // The key column is quoted with backticks because KEY is an SQL keyword, matching the
        // insert and delete statements.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM terminalPublicKeys WHERE `key` = ?", 1);
        query.bindString(1, key);
        List<BlueTerminalPublicKeyEntity> entities = query(query);
        // If more than one row matches, the first in cursor order is returned.
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * Blocking read of every row the query selects. The query is released afterwards.
     */
    private List<BlueTerminalPublicKeyEntity> query(RoomSQLiteQuery query) {
        // Rejects this blocking read while a suspending transaction is open on the calling thread.
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int identityIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "identityId");
            int encryptedPublicKeyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedPublicKey");
            // The list is sized from the row count so it does not have to grow while it is filled.
            List<BlueTerminalPublicKeyEntity> entities = new ArrayList<>(cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once; an empty
            // result leaves the list empty.
            while (cursor.moveToNext()) {
                entities.add(new BlueTerminalPublicKeyEntity(cursor.getString(keyIndex), cursor.getString(identityIdIndex), cursor.getBlob(encryptedPublicKeyIndex)));
            }
            return entities;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Blocking delete of every key of one identity.
     */
    public void deleteById(String identityId) {
        // Removes all rows of the identity at once; for an identity with three keys, one call
        // deletes all three.
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = deleteStatement.acquire();
        stmt.bindString(1, identityId);
        try {
            database.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } finally {
            deleteStatement.release(stmt);
        }
    }

    /**
     * Deletes only a row that matches both the identity and the key, so the same key stored under
     * another identity stays.
     */
    public Object deletePublicKey(String identityId, String key, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new TerminalPublicKeyDeleteByKeyCallable(this, identityId, key), continuation);
    }

    public final RoomDatabase database;

    public final TerminalPublicKeyInsertionAdapter insertionAdapter;

    public final TerminalPublicKeyDeleteStatement deleteStatement;

    public final TerminalPublicKeyDeleteByKeyStatement deleteByKeyStatement;
}
