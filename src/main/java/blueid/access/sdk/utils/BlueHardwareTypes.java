/*
 * Exposes every BlueHardwareType constant, in declaration order, as a Kotlin EnumEntries list
 * built once at class load.
 */
package blueid.access.sdk.utils;

import blueid.access.sdk.pb.BlueCore;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public abstract class BlueHardwareTypes {
    public static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(BlueCore.BlueHardwareType.values());

    public BlueHardwareTypes() {
    }
}
