/*
 * Builds the Room database file named blue-id from the module's context on each get(), registering
 * two migration objects so an older stored schema can be upgraded.
 */
package blueid.access.sdk.di;

import androidx.room.Room;
import androidx.room.migration.Migration;

import blueid.access.sdk.db.BlueAppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DatabaseFactory implements Factory {
	public final AppModule module;

	public DatabaseFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		Migration1To2 firstMigration = new Migration1To2();
		Migration2To3 secondMigration = new Migration2To3();
		// Room chains the registered migrations needed to reach the current schema version; with
		// no matching path, opening an older database throws.
		return (BlueAppDatabase) Preconditions.checkNotNullFromProvides(
				Room.databaseBuilder(this.module.getContext(), BlueAppDatabase.class, "blue-id")
						.addMigrations(new Migration[] { firstMigration, secondMigration }).build());
	}
}
