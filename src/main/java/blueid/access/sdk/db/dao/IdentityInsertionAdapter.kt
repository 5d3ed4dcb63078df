/*
 * Writes a BlueAccessIdentityEntity into the identities table through Room: createQuery supplies
 * an insert with thirteen placeholders, and bind fills them from the entity in the same column
 * order. INSERT OR REPLACE means a row that conflicts on a unique or primary key is deleted and
 * replaced instead of raising an error. Nullable text fields bind SQL NULL, timestamps are stored
 * as strings from BlueTimestampConverters, and the role is stored as its numeric value.
 */
package blueid.access.sdk.db.dao

import androidx.room.EntityInsertionAdapter
import androidx.sqlite.db.SupportSQLiteStatement
import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.db.converters.BlueTimestampConverters
import blueid.access.sdk.entities.BlueAccessIdentityEntity

class IdentityInsertionAdapter(
    database: BlueAppDatabase,
) : EntityInsertionAdapter<BlueAccessIdentityEntity>(database) {
    /**
     * The column list fixes the parameter order, so bind must use indexes 1 to 13 in exactly this
     * sequence; adding a column means extending both the list and the bind calls.
     */
    public override fun createQuery(): String =
            "INSERT OR REPLACE INTO `identities` (`identityId`,`encryptedPrivateKey`,`identityRole`,`organisation`,`siteId`,`name`,`description`,`receiverName`,`validFrom`,`validTo`,`organisationName`,`siteName`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    public override fun bind(statement: SupportSQLiteStatement, entity: BlueAccessIdentityEntity)
            {
        statement.bindString(1, entity.identityId)
        statement.bindBlob(2, entity.encryptedPrivateKey)
        // The role is stored as the integer from getNumber, so reading it back needs a lookup from
        // that number.
        val _tmp: Int = entity.identityRole.getNumber()
        statement.bindLong(3, _tmp.toLong())
        statement.bindString(4, entity.organisation)
        statement.bindLong(5, entity.siteId.toLong())
        if (entity.name == null) {
            statement.bindNull(6)
        } else {
            statement.bindString(6, entity.name)
        }
        if (entity.description == null) {
            statement.bindNull(7)
        } else {
            statement.bindString(7, entity.description)
        }
        if (entity.receiverName == null) {
            statement.bindNull(8)
        } else {
            statement.bindString(8, entity.receiverName)
        }
        // The converter may yield null, and then the column is stored as NULL rather than as a
        // string.
        val _tmp_mapped: String? = BlueTimestampConverters.toJson(entity.validFrom)
        if (_tmp_mapped == null) {
            statement.bindNull(9)
        } else {
            statement.bindString(9, _tmp_mapped)
        }
        val _tmp_mapped_1: String? = BlueTimestampConverters.toJson(entity.validTo)
        if (_tmp_mapped_1 == null) {
            statement.bindNull(10)
        } else {
            statement.bindString(10, _tmp_mapped_1)
        }
        if (entity.organisationName == null) {
            statement.bindNull(11)
        } else {
            statement.bindString(11, entity.organisationName)
        }
        if (entity.siteName == null) {
            statement.bindNull(12)
        } else {
            statement.bindString(12, entity.siteName)
        }
        // The enum name is stored, matching what IdentitiesByDeviceAndRoleCallable passes to
        // IdentityStatus.fromStatus.
        statement.bindString(13, entity.status.name)
    }
}
