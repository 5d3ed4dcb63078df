/*
 * Builds one shared int table, once at class load, that maps each sandwich StatusCode ordinal to a
 * case number from 1 to 8, read by indexing it with a StatusCode's ordinal().
 */
package blueid.access.sdk.data;

import com.skydoves.sandwich.StatusCode;

public abstract class StatusCodeMapper {
    public static final int[] $SwitchMap$com$skydoves$sandwich$StatusCode;

    // Maps StatusCode ordinals to switch indices; constants missing at runtime are skipped.
    static {
        // Sized from values().length so any ordinal of the loaded enum is a valid index;
        // unassigned slots stay 0, so Unauthorized's slot holds 2 while a code not listed holds 0.
        int[] map = new int[StatusCode.values().length];
        try {
            map[StatusCode.BadRequest.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.Unauthorized.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.PaymentRequired.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.Forbidden.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.NotFound.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.MethodNotAllowed.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.NotAcceptable.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            map[StatusCode.InternalServerError.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Assigned only after all eight entries have been attempted, so readers see the finished
        // table.
        $SwitchMap$com$skydoves$sandwich$StatusCode = map;
    }
}
