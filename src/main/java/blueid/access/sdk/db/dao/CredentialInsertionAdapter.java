/*
 * Maps a credential entity to the eleven parameters of an insert-or-replace statement on the
 * credentials table. Room uses createQuery to prepare the statement and calls bind for each
 * entity, so the column order in the SQL and the index in each bind call must stay in step.
 * Nullable fields become SQL NULL, the access type is stored as its constant name, and each
 * timestamp goes through BlueTimestampConverters.toJson.
 */
package blueid.access.sdk.db.dao;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.db.converters.BlueTimestampConverters;
import blueid.access.sdk.entities.AccessType;
import blueid.access.sdk.entities.BlueAccessCredentialEntity;

public final class CredentialInsertionAdapter
extends EntityInsertionAdapter<BlueAccessCredentialEntity> {
    public final CredentialDao dao;

    public CredentialInsertionAdapter(CredentialDao credentialDao, BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
        this.dao = credentialDao;
    }

    @Override
    public final String createQuery() {
        // OR REPLACE means a row that conflicts on a unique or primary key is replaced instead of
        // failing the insert, so inserting the same credential again overwrites the stored one.
        return "INSERT OR REPLACE INTO `credentials` (`id`,`siteId`,`identityId`,`organisationId`,`accessType`,`activatedAt`,`updatedAt`,`invalidatedAt`,`revokedAt`,`validTo`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(SupportSQLiteStatement supportSQLiteStatement, BlueAccessCredentialEntity blueAccessCredentialEntity) {
        // Indexes start at 1 and follow the column list; id, siteId and identityId are bound
        // without a null check.
        supportSQLiteStatement.bindString(1, blueAccessCredentialEntity.getId());
        supportSQLiteStatement.bindLong(2, blueAccessCredentialEntity.getSiteId());
        supportSQLiteStatement.bindString(3, blueAccessCredentialEntity.getIdentityId());
        if (blueAccessCredentialEntity.getOrganisationId() == null) {
            supportSQLiteStatement.bindNull(4);
        } else {
            supportSQLiteStatement.bindString(4, blueAccessCredentialEntity.getOrganisationId());
        }
        // A null access type stores NULL; otherwise the enum is stored by name, e.g. QRCODE binds
        // the text "QRCODE" at index 5.
        if (blueAccessCredentialEntity.getAccessType() == null) {
            supportSQLiteStatement.bindNull(5);
        } else {
            AccessType accessType = blueAccessCredentialEntity.getAccessType();
            String accessTypeName;
            switch (accessType) {
                case MOBILE:
                    accessTypeName = "MOBILE";
                    break;
                case OFFLINE:
                    accessTypeName = "OFFLINE";
                    break;
                case QRCODE:
                    accessTypeName = "QRCODE";
                    break;
                case APPLEPASS:
                    accessTypeName = "APPLEPASS";
                    break;
                // Any value outside the four listed throws, which aborts the insert; inside a
                // callable's transaction the rollback also undoes the other rows of that batch.
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + accessType);
            }
            supportSQLiteStatement.bindString(5, accessTypeName);
        }
        // Each timestamp is serialized with the same converter, and a null result binds NULL, e.g.
        // if only the createdAt conversion gives text, indexes 6 to 10 get NULL and index 11 gets
        // that text.
        String string = BlueTimestampConverters.toJson(blueAccessCredentialEntity.getActivatedAt());
        if (string == null) {
            supportSQLiteStatement.bindNull(6);
        } else {
            supportSQLiteStatement.bindString(6, string);
        }
        String string2 = BlueTimestampConverters.toJson(blueAccessCredentialEntity.getUpdatedAt());
        if (string2 == null) {
            supportSQLiteStatement.bindNull(7);
        } else {
            supportSQLiteStatement.bindString(7, string2);
        }
        String string3 = BlueTimestampConverters.toJson(blueAccessCredentialEntity.getInvalidatedAt());
        if (string3 == null) {
            supportSQLiteStatement.bindNull(8);
        } else {
            supportSQLiteStatement.bindString(8, string3);
        }
        String string4 = BlueTimestampConverters.toJson(blueAccessCredentialEntity.getRevokedAt());
        if (string4 == null) {
            supportSQLiteStatement.bindNull(9);
        } else {
            supportSQLiteStatement.bindString(9, string4);
        }
        String string5 = BlueTimestampConverters.toJson(blueAccessCredentialEntity.getValidTo());
        if (string5 == null) {
            supportSQLiteStatement.bindNull(10);
        } else {
            supportSQLiteStatement.bindString(10, string5);
        }
        String string6 = BlueTimestampConverters.toJson(blueAccessCredentialEntity.getCreatedAt());
        if (string6 == null) {
            supportSQLiteStatement.bindNull(11);
        } else {
            supportSQLiteStatement.bindString(11, string6);
        }
    }
}
