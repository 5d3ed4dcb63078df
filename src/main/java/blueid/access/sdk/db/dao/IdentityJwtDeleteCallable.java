/*
 * Deletes the identitiesjwt row of one identity as the body of the dao's suspending delete. It
 * takes the shared delete statement, binds the identity id to its only placeholder, and runs it in
 * a transaction. The outer finally hands the statement back even when the delete or the
 * transaction throws, so the next caller can acquire it.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IdentityJwtDeleteCallable implements Callable<Unit> {
    public IdentityJwtDeleteCallable(IdentityJwtDaoImpl dao, String identityId) {
        this.dao = dao;
        this.identityId = identityId;
    }

    @Override
    @NonNull
    public Unit call() {
        SupportSQLiteStatement acquire = this.dao.deleteStatement.acquire();
        acquire.bindString(1, this.identityId);

        Unit result;
        try {
            this.dao.database.beginTransaction();

            try {
                acquire.executeUpdateDelete();
                this.dao.database.setTransactionSuccessful();
                result = Unit.INSTANCE;
            } finally {
                this.dao.database.endTransaction();
            }
        } finally {
            this.dao.deleteStatement.release(acquire);
        }

        return result;
    }

    public final IdentityJwtDaoImpl dao;
    public final String identityId;
}
