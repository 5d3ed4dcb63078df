/*
 * Room migration from schema 1 to 2 that adds a non-null status column to identities, with
 * existing rows set to 'available'.
 */
package blueid.access.sdk.di

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration1To2 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
                "ALTER TABLE identities ADD COLUMN status TEXT NOT NULL DEFAULT 'available'"
        )
    }
}
