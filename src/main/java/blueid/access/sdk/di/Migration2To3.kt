/*
 * Room migration from schema 2 to 3 that adds a nullable deviceStatus text column, with a default,
 * to devices.
 */
package blueid.access.sdk.di

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration2To3 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "ALTER TABLE devices ADD COLUMN deviceStatus TEXT  DEFAULT '' "
        )
    }
}
