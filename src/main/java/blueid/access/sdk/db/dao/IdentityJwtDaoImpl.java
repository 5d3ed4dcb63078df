package blueid.access.sdk.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessIdentityJWT;

import kotlin.coroutines.Continuation;

/**
 * Runs each JWT write through CoroutinesRoom.execute inside a transaction. Every table operation
 * goes through the statements created once here.
 */
public final class IdentityJwtDaoImpl implements IdentityJwtDao {
    public IdentityJwtDaoImpl(BlueAppDatabase database) {
        this.database = database;
        this.insertionAdapter = new IdentityJwtInsertionAdapter(database);
        this.deleteStatement = new IdentityJwtDeleteStatement(database);
    }

    /**
     * The cast throws ClassCastException unless item is a BlueAccessIdentityJWT.
     */
    public Object insert(Object item, Continuation continuation) {
        BlueAccessIdentityJWT jwt = (BlueAccessIdentityJWT) item;
        return CoroutinesRoom.execute(IdentityJwtDaoImpl.this.database, true, new IdentityJwtInsertCallable(this, jwt), continuation);
    }

    /**
     * The array must really be a BlueAccessIdentityJWT[]. An Object[] holding JWTs still fails the
     * cast.
     */
    public Object insertAll(Object[] items, Continuation continuation) {
        BlueAccessIdentityJWT[] jwts = (BlueAccessIdentityJWT[]) items;
        return CoroutinesRoom.execute(IdentityJwtDaoImpl.this.database, true, new IdentityJwtInsertAllCallable(this, jwts), continuation);
    }

    public final RoomDatabase database;

    public final IdentityJwtInsertionAdapter insertionAdapter;

    public final IdentityJwtDeleteStatement deleteStatement;
}
