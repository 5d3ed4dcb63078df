/*
 * Builds a lookup table from BlueAccessType ordinals to the case numbers 1 to 5, so code can
 * switch on the enum by index.
 */
package blueid.access.sdk.utils;

import blueid.access.sdk.pb.BlueCore;

public abstract class AccessTypeMapping {
    public static final int[] CASE_BY_ORDINAL;

    static {
        // The table is sized to the runtime enum, so every ordinal has a slot. Ordinals not
        // assigned below stay 0, so a constant absent from this list maps to 0.
        int[] mapping = new int[BlueCore.BlueAccessType.values().length];
        // Constants missing at runtime are skipped
        try {
            mapping[BlueCore.BlueAccessType.DefaultTime.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[BlueCore.BlueAccessType.ExtendedTime.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[BlueCore.BlueAccessType.Toggle.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[BlueCore.BlueAccessType.Close.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[BlueCore.BlueAccessType.CustomTime.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        CASE_BY_ORDINAL = mapping;
    }

    public AccessTypeMapping() {
    }
}
