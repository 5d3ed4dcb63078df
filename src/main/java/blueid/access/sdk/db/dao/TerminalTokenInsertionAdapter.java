/*
 * Writes a BlueTerminalTokenEntity as one INSERT OR REPLACE on terminalTokens, so a row that
 * clashes on a unique key is replaced. bind fills the four placeholders in the column order of
 * createQuery: the device id, the action, the identity id, then the encrypted token as a blob.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.entities.BlueTerminalTokenEntity;

public final class TerminalTokenInsertionAdapter extends EntityInsertionAdapter<BlueTerminalTokenEntity> {
    public TerminalTokenInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @NonNull
    public String createQuery() {
        return "INSERT OR REPLACE INTO `terminalTokens` (`deviceId`,`action`,`identityId`,`encryptedToken`) VALUES (?,?,?,?)";
    }

    public void bind(SupportSQLiteStatement statement, BlueTerminalTokenEntity entity) {
        statement.bindString(1, entity.getDeviceId());
        statement.bindString(2, entity.getAction());
        statement.bindString(3, entity.getIdentityId());
        statement.bindBlob(4, entity.getEncryptedToken());
    }
}
