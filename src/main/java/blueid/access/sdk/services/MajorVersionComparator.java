package blueid.access.sdk.services;

import blueid.access.sdk.network.dto.AVRInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Tells us if the major is larger, or less
 */
public final class MajorVersionComparator implements Comparator {
    
    @Override
    public final int compare(Object info, Object other) {
        // Throws ClassCastException unless both are AVRInfo; orders by major alone, ignoring minor
        // and build.
        return ComparisonsKt.compareValues(((AVRInfo) info).getMajor(), ((AVRInfo) other).getMajor());
    }
}
