/*
 * Returns the kiosk websocket URL string from the module on each get(); a null URL throws at once
 * through Dagger's provides check.
 */
package blueid.access.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class KioskWebsocketUrlFactory implements Factory {
	public final AppModule module;

	public KioskWebsocketUrlFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		return (String) Preconditions.checkNotNullFromProvides(this.module.getKioskWebsocketUrl());
	}
}
