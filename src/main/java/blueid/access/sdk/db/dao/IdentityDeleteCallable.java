/*
 * Deletes the identities rows matching one identity id inside a transaction, using the shared
 * delete statement held by IdentityDaoImpl, and returns Unit.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IdentityDeleteCallable
implements Callable<Unit> {
    public final String identityId;
    public final IdentityDaoImpl dao;

    public IdentityDeleteCallable(IdentityDaoImpl identityDaoImpl, String string) {
        this.dao = identityDaoImpl;
        this.identityId = string;
    }

    @Override
    @NonNull
    public Unit call() {
        // The statement is acquired and bound before the transaction begins. The outer finally
        // releases it even when the delete or the transaction throws, so later deletes can reuse
        // it.
        SupportSQLiteStatement stmt = this.dao.__preparedStmtOfDeleteByIdentityId.acquire();
        stmt.bindString(1, this.identityId);
        try {
            this.dao.__db.beginTransaction();
            try {
                stmt.executeUpdateDelete();
                this.dao.__db.setTransactionSuccessful();
                return Unit.INSTANCE;
            }
            finally {
                this.dao.__db.endTransaction();
            }
        }
        finally {
            this.dao.__preparedStmtOfDeleteByIdentityId.release(stmt);
        }
    }
}
