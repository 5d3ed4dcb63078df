/*
 * Supplies reusable SQL that removes every devices row for one identity; the identity id is bound
 * at index 1.
 */
package blueid.access.sdk.db.dao;

import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class DeviceDeleteStatement
extends SharedSQLiteStatement {
    public DeviceDeleteStatement(BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
    }

    @Override
    public final String createQuery() {
        return "DELETE FROM devices WHERE identityId = ?";
    }
}
