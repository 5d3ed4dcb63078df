/*
 * Writes a BlueTerminalPublicKeyEntity as one INSERT OR REPLACE on terminalPublicKeys, so a row
 * that clashes on a unique key is overwritten. bind follows the column order of createQuery: the
 * key, the identity id, then the encrypted key as a blob. The dao's reader turns these columns
 * back into the same entity fields.
 */
package blueid.access.sdk.db.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.entities.BlueTerminalPublicKeyEntity;

public final class TerminalPublicKeyInsertionAdapter extends EntityInsertionAdapter<BlueTerminalPublicKeyEntity> {
    public TerminalPublicKeyInsertionAdapter(RoomDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public String createQuery() {
        return "INSERT OR REPLACE INTO `terminalPublicKeys` (`key`,`identityId`,`encryptedPublicKey`) VALUES (?,?,?)";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, BlueTerminalPublicKeyEntity entity) {
        statement.bindString(1, entity.getKey());
        statement.bindString(2, entity.getIdentityId());
        statement.bindBlob(3, entity.getEncryptedPublicKey());
    }
}
