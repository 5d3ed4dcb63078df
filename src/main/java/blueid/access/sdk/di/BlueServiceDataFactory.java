/*
 * Returns the module's BlueServiceData on every get(), passing it through Dagger's provides null
 * check so a null result fails here instead of later.
 */
package blueid.access.sdk.di;

import blueid.access.sdk.data.BlueServiceData;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class BlueServiceDataFactory implements Factory {
	public final AppModule module;

	public BlueServiceDataFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		return (BlueServiceData) Preconditions.checkNotNullFromProvides(this.module.getServiceData());
	}
}
