package blueid.access.sdk.di;

import androidx.activity.ComponentActivity;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActivityFactory implements Factory {
	public final AppModule module;

	public ActivityFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		// The tracker is asked again on each call, which throws if it has no current activity at
		// that moment.
		return (ComponentActivity) Preconditions
				.checkNotNullFromProvides(((CurrentActivityTracker) this.module.activityTracker).provideCurrentActivity());
	}
}
