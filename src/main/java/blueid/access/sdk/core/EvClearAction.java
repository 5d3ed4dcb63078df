/*
 * Stateless action passing the code "EV_CLEAR" to SimpleAction and printing as "EvClear"; every
 * instance equals every other.
 */
package blueid.access.sdk.core;

public final class EvClearAction extends SimpleAction {

    public static final EvClearAction INSTANCE = new EvClearAction();
    public static final EvClearAction instance = INSTANCE;

    public EvClearAction() {
        super("EV_CLEAR");
    }

    @Override
    public final String toString() {
        return "EvClear";
    }

    @Override
    public final int hashCode() {
        // A fixed value keeps hashCode in line with equals, since all EvClearAction objects are
        // equal and must share one hash.
        return 944936969;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EvClearAction)) {
            return false;
        }
        return true;
    }
}
