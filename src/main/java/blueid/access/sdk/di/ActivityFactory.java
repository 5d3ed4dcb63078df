package blueid.access.sdk.di;

import androidx.activity.ComponentActivity;

import dagger.internal.Factory;

public final class ActivityFactory implements Factory {
	public final AppModule module;

	public ActivityFactory(AppModule module) {
		this.module = module;
	}

	@Override
	public Object get() {
		// The tracker is asked again on each call; it gives null while no activity is set.
		return (ComponentActivity) this.module.getActivityProvider().provideCurrentActivity();
	}
}
