/*
 * Last step of a major, minor, build ordering of AVRInfo values: the chained minor comparator
 * decides first, and builds are compared only on a tie.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.network.dto.AVRInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class BuildVersionComparator implements Comparator {

    public final Comparator previousComparator;

    public BuildVersionComparator(MinorVersionComparator previousComparator) {
        this.previousComparator = previousComparator;
    }
    
    @Override
    public final int compare(Object info, Object other) {
        int compare = previousComparator.compare(info, other);
        
        // Example: major 1, minor 2, build 5 against major 1, minor 2, build 9 ties earlier, so
        // builds give a negative result.
        if (compare == 0) {
            compare = ComparisonsKt.compareValues(((AVRInfo) info).getBuild(), ((AVRInfo) other).getBuild());
        }
        
        return compare;
    }
}
