/*
 * Holds one shared NearbyStateFactory, which hands out new BlueIdBeaconParser objects.
 */
package blueid.access.sdk.commands.nearby;

public abstract class NearbyFactories {

    public static final NearbyStateFactory stateFactory = new NearbyStateFactory();

}
