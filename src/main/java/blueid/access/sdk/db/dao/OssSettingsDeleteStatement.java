/*
 * A shared DELETE of the settings row of one identity, reused between acquire and release;
 * placeholder 1 takes the identity id.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class OssSettingsDeleteStatement extends SharedSQLiteStatement {
    public OssSettingsDeleteStatement(BlueAppDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public String createQuery() {
        return "DELETE FROM ossSettings WHERE identityId = ?";
    }
}
