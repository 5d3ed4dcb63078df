package blueid.access.sdk.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity;

import kotlin.coroutines.Continuation;

/**
 * Owns one insertion adapter and two delete statements. The statements are shared, so each use
 * must pair acquire with release.
 */
public final class TerminalPublicKeyDaoImpl implements TerminalPublicKeyDao {
    public TerminalPublicKeyDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new TerminalPublicKeyInsertionAdapter(database);
        this.deleteStatement = new TerminalPublicKeyDeleteStatement(database);
        this.deleteByKeyStatement = new TerminalPublicKeyDeleteByKeyStatement(database);
    }

    /**
     * The cast throws ClassCastException unless item is a BlueTerminalPublicKeyEntity.
     */
    public Object insert(Object item, Continuation continuation) {
        BlueTerminalPublicKeyEntity entity = (BlueTerminalPublicKeyEntity) item;
        return CoroutinesRoom.execute(TerminalPublicKeyDaoImpl.this.database, true, new TerminalPublicKeyInsertCallable(this, entity), continuation);
    }

    /**
     * The array's runtime type must be BlueTerminalPublicKeyEntity[] for the cast to succeed.
     */
    public Object insertAll(Object[] items, Continuation continuation) {
        BlueTerminalPublicKeyEntity[] entities = (BlueTerminalPublicKeyEntity[]) items;
        return CoroutinesRoom.execute(TerminalPublicKeyDaoImpl.this.database, true, new TerminalPublicKeyInsertAllCallable(this, entities), continuation);
    }

    public final RoomDatabase database;

    public final TerminalPublicKeyInsertionAdapter insertionAdapter;

    public final TerminalPublicKeyDeleteStatement deleteStatement;

    public final TerminalPublicKeyDeleteByKeyStatement deleteByKeyStatement;
}
