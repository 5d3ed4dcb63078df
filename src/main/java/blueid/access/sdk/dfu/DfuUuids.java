/*
 * Holds the dfu service UUID as a static constant, parsed once when the class loads.
 */
package blueid.access.sdk.dfu;

import java.util.UUID;

public abstract class DfuUuids {
	public static final UUID dfuServiceUuid = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
}
