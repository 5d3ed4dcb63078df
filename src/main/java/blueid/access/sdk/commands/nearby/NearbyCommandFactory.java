package blueid.access.sdk.commands.nearby;

import blueid.access.sdk.di.ActivityFactory;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NearbyCommandFactory implements Factory<BeaconNotifier> {
  public final Provider provider;

  /**
   * The constructor only takes an ActivityFactory, so the cast in get() holds for instances built
   * here.
   */
  public NearbyCommandFactory(ActivityFactory provider) {
    this.provider = provider;
  }

  @Override
  public BeaconNotifier get() {
    // The provider itself is handed over, not the value it supplies
    return new BeaconNotifier((ActivityFactory) this.provider);
  }
}
