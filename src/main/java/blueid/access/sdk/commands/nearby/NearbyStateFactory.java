/*
 * Raw Dagger factory that returns a new BlueIdBeaconParser on every get call; it needs no
 * dependencies.
 */
package blueid.access.sdk.commands.nearby;

import dagger.internal.Factory;

public final class NearbyStateFactory implements Factory {

    @Override
    public final BlueIdBeaconParser get() {
        return new BlueIdBeaconParser();
    }
}
