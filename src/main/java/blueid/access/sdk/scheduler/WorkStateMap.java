/*
 * Builds a lookup table indexed by WorkInfo.State ordinal, holding 1 to 6 for ENQUEUED, RUNNING,
 * SUCCEEDED, FAILED, BLOCKED and CANCELLED in that order; any state not listed keeps the default
 * 0.
 */
package blueid.access.sdk.scheduler;

import androidx.work.WorkInfo;

// Maps each WorkInfo.State to its index for switch statements
public abstract class WorkStateMap {

    public static final int[] $SwitchMap$androidx$work$WorkInfo$State;

    static {
        int[] states = new int[WorkInfo.State.values().length];
        // Each assignment has its own catch, so a constant missing at runtime only leaves its slot
        // at 0 instead of failing class initialization.
        try {
            states[WorkInfo.State.ENQUEUED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            states[WorkInfo.State.RUNNING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            states[WorkInfo.State.SUCCEEDED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            states[WorkInfo.State.FAILED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            states[WorkInfo.State.BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            states[WorkInfo.State.CANCELLED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$androidx$work$WorkInfo$State = states;
    }
}
