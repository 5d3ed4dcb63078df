/*
 * Offers suspending inserts for credential rows: each call wraps the work in a Callable and hands
 * it to CoroutinesRoom.execute, which suspends the caller until the callable has run. The
 * callables reach back into the public __db and insertion adapter fields, so the constructor must
 * set both before any insert runs.
 */
package blueid.access.sdk.db.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.entities.BlueAccessCredentialEntity;

import kotlin.coroutines.Continuation;

public final class CredentialDao
implements DaoMarker {
    public final RoomDatabase __db;
    public final CredentialInsertionAdapter __insertionAdapterOfBlueAccessCredentialEntity;

    public CredentialDao(BlueAppDatabase blueAppDatabase) {
        this.__db = blueAppDatabase;
        this.__insertionAdapterOfBlueAccessCredentialEntity = new CredentialInsertionAdapter(this, blueAppDatabase);
        // the delete statement is created but not kept
        new CredentialDeleteStatement(blueAppDatabase);
    }

    public Object insert(BlueAccessCredentialEntity object, Continuation continuation) {
        BlueAccessCredentialEntity blueAccessCredentialEntity = (BlueAccessCredentialEntity) object;
        // The true flag marks the work as transactional, so Room runs the callable on its
        // transaction executor. The result is the new row id, or the coroutine suspension marker
        // while the call is pending.
        return CoroutinesRoom.execute(this.__db, true, new CredentialInsertCallable(this, blueAccessCredentialEntity), continuation);
    }

    public Object insertAll(BlueAccessCredentialEntity[] objects, Continuation continuation) {
        BlueAccessCredentialEntity[] blueAccessCredentialEntityArray = (BlueAccessCredentialEntity[]) objects;
        return CoroutinesRoom.execute(this.__db, true, new CredentialArrayInsertCallable(this, blueAccessCredentialEntityArray), continuation);
    }
}
