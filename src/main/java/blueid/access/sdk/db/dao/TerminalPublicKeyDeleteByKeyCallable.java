/*
 * Deletes one terminal public key of one identity as the body of deletePublicKey. Placeholder 1
 * takes the identity id and placeholder 2 the key, matching the statement's WHERE clause. The
 * delete runs in a transaction, and the outer finally releases the shared statement even when the
 * delete or the transaction throws.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class TerminalPublicKeyDeleteByKeyCallable implements Callable<Unit> {
    public TerminalPublicKeyDeleteByKeyCallable(TerminalPublicKeyDaoImpl dao, String identityId, String key) {
        this.dao = dao;
        this.identityId = identityId;
        this.key = key;
    }

    @Override
    @NonNull
    public Unit call() {
        SupportSQLiteStatement acquire = this.dao.deleteByKeyStatement.acquire();
        acquire.bindString(1, this.identityId);
        acquire.bindString(2, this.key);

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
            this.dao.deleteByKeyStatement.release(acquire);
        }

        return result;
    }

    public final String identityId;

    public final String key;

    public final TerminalPublicKeyDaoImpl dao;
}
