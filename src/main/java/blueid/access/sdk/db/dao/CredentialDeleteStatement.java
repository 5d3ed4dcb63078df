/*
 * Supplies the reusable SQL that deletes the credentials row with a given id; the caller binds
 * that id at index 1 before executing.
 */
package blueid.access.sdk.db.dao;

import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class CredentialDeleteStatement
extends SharedSQLiteStatement {
    public CredentialDeleteStatement(BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM credentials WHERE id = ?";
    }
}
