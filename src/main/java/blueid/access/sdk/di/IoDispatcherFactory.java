/*
 * Supplies the shared kotlinx coroutine IO dispatcher, passed through Dagger's provides null check
 * like the other module factories.
 */
package blueid.access.sdk.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class IoDispatcherFactory implements Factory {
	public final AppModule module;

	public IoDispatcherFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		return (CoroutineDispatcher) Preconditions.checkNotNullFromProvides(Dispatchers.getIO());
	}
}
