/*
 * Supplies reusable SQL that deletes every identities row whose identityId equals the value bound
 * at index 1.
 */
package blueid.access.sdk.db.dao;

import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class IdentityDeleteStatement
extends SharedSQLiteStatement {
    public IdentityDeleteStatement(BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM identities WHERE identityId = ?";
    }
}
