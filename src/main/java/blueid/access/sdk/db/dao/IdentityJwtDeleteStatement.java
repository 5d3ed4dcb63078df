/*
 * A single DELETE statement that is reused across acquire and release calls; placeholder 1 takes
 * the identity id.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class IdentityJwtDeleteStatement extends SharedSQLiteStatement {
    public IdentityJwtDeleteStatement(BlueAppDatabase database) {
        super(database);
    }
    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM identitiesjwt WHERE identityId = ?";
    }
}
