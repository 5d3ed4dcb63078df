/*
 * Supplies reusable SQL that sets the status of identities rows; the caller binds status at index
 * 1 and identityId at index 2.
 */
package blueid.access.sdk.db.dao;

import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class IdentityStatusUpdateStatement
extends SharedSQLiteStatement {
    public IdentityStatusUpdateStatement(BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
    }

    @Override
    public final String createQuery() {
        return "UPDATE identities SET status=? WHERE identityId=? ";
    }
}
