/*
 * Dagger factory that builds a new BluetoothPermissionCommand on each get call from the Android
 * Context its provider supplies at that moment.
 */
package blueid.access.sdk.commands.onshot;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextCommandFactory implements Factory<BluetoothPermissionCommand> {
  public final Provider<Context> contextProvider;

  public ContextCommandFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BluetoothPermissionCommand get() {
    return new BluetoothPermissionCommand(contextProvider.get());
  }
}
