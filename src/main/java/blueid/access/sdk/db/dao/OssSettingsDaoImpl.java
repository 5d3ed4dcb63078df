/*
 * Stores the two encrypted settings blobs of each identity in the ossSettings table. Inserts run
 * as suspending work through CoroutinesRoom.execute, using callables that reach the adapter and
 * database exposed here. The lookup and the delete by identity block the calling thread instead.
 * The delete statement is shared, so every use acquires it, runs it and releases it in a finally.
 */
package blueid.access.sdk.db.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueOssSettingsEntity;

import kotlin.coroutines.Continuation;

public final class OssSettingsDaoImpl implements OssSettingsDao {
    public OssSettingsDaoImpl(BlueAppDatabase database) {
        this.database = database;
        this.insertionAdapter = new OssSettingsInsertionAdapter(database);
        this.deleteStatement = new OssSettingsDeleteStatement(database);
    }

    public Object insert(BlueOssSettingsEntity item, Continuation continuation) {
        BlueOssSettingsEntity entity = (BlueOssSettingsEntity) item;
        // Runs in a transaction. The Object returned is the coroutine result: either the row id or
        // a suspension marker.
        return CoroutinesRoom.execute(database, true, new OssSettingsInsertCallable(this, entity), continuation);
    }

    public Object insertAll(BlueOssSettingsEntity[] items, Continuation continuation) {
        BlueOssSettingsEntity[] entities = (BlueOssSettingsEntity[]) items;
        return CoroutinesRoom.execute(database, true, new OssSettingsInsertAllCallable(this, entities), continuation);
    }

    public BlueOssSettingsEntity findByIdentityId(String identityId) {
        RoomSQLiteQuery acquire = RoomSQLiteQuery.acquire("SELECT * FROM ossSettings WHERE identityId = ?", 1);
        acquire.bindString(1, identityId);

        // This is a blocking read, and Room rejects it while a suspending transaction is open on
        // this thread.
        database.assertNotSuspendingTransaction();
        Cursor query = DBUtil.query(database, acquire, false, null);

        try {
            Cursor cursor = query;
            int identityIdIndex = CursorUtil.getColumnIndexOrThrow(query, "identityId");
            int soSettingsIndex = CursorUtil.getColumnIndexOrThrow(query, "encryptedOssSoSettings");
            int sidSettingsIndex = CursorUtil.getColumnIndexOrThrow(query, "encryptedOssSidSettings");
            BlueOssSettingsEntity entity;

            // Only the first matching row becomes an entity; when no row matches, the result is
            // null.
            if (query.moveToFirst()) {
                String storedIdentityId = cursor.getString(identityIdIndex);
                byte[] soSettings;
                // Either blob column may hold SQL NULL. isNull is checked first so that a missing
                // blob becomes a null array on the entity.
                if (cursor.isNull(soSettingsIndex)) {
                    soSettings = null;
                } else {
                    soSettings = cursor.getBlob(soSettingsIndex);
                }

                byte[] sidSettings;
                if (cursor.isNull(sidSettingsIndex)) {
                    sidSettings = null;
                } else {
                    sidSettings = cursor.getBlob(sidSettingsIndex);
                }

                entity = new BlueOssSettingsEntity(storedIdentityId, soSettings, sidSettings);
            } else {
                entity = null;
            }

            return entity;
        } finally {
            // The cursor is closed and the query released on every path, which returns the query
            // to Room's pool.
            query.close();
            acquire.release();
        }
    }

    /**
     * Blocking delete of the settings row of one identity.
     */
    public void deleteByIdentityId(String identityId) {
        database.assertNotSuspendingTransaction();
        // The shared statement is held from here until the release below and must not be used
        // after that release.
        SupportSQLiteStatement stmt = deleteStatement.acquire();
        stmt.bindString(1, identityId);
        try {
            // A delete that throws skips setTransactionSuccessful, so endTransaction rolls it
            // back.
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

    public final RoomDatabase database;
    public final OssSettingsInsertionAdapter insertionAdapter;
    public final OssSettingsDeleteStatement deleteStatement;
}
