/*
 * Hands out the module's BeaconManager on each get(), and Dagger's provides null check throws at
 * once if the module returned null.
 */
package blueid.access.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import org.altbeacon.beacon.BeaconManager;

public final class BeaconManagerFactory implements Factory {
	public final AppModule module;

	public BeaconManagerFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		return (BeaconManager) Preconditions.checkNotNullFromProvides(this.module.getBeaconManager());
	}
}
