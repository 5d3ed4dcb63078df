/*
 * Middle step of the version ordering: the major comparator runs first, and minors are compared
 * only when the majors tie.
 */
package blueid.access.sdk.services;

import blueid.access.sdk.network.dto.AVRInfo;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Tells us if the minor is larger, or less, once the majors compare equal
 */
public final class MinorVersionComparator implements Comparator {

    public final Comparator previousComparator;

    public MinorVersionComparator(MajorVersionComparator previousComparator) {
        this.previousComparator = previousComparator;
    }
    
    @Override
    public final int compare(Object info, Object other) {
        int compare = previousComparator.compare(info, other);
        
        // Example: majors 2 and 2 tie, so minors 1 and 3 give a negative result; majors 3 and 2
        // decide at once, whatever the minors are.
        if (compare == 0) {
            compare = ComparisonsKt.compareValues(((AVRInfo) info).getMinor(), ((AVRInfo) other).getMinor());
        }
        
        return compare;
    }
}
