/*
 * Stateless action handing "SL_CLEAR" to SimpleAction and printing as "SlClear"; equality is
 * decided purely by class.
 */
package blueid.access.sdk.core;

public final class SlClearAction extends SimpleAction {

    public static final SlClearAction INSTANCE = new SlClearAction();
    public static final SlClearAction instance = INSTANCE;

    public SlClearAction() {
        super("SL_CLEAR");
    }

    @Override
    public final String toString() {
        return "SlClear";
    }

    @Override
    public final int hashCode() {
        // The hash is a constant, so every SlClearAction lands in the same bucket, as its
        // type-only equals requires.
        return 198795105;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SlClearAction)) {
            return false;
        }
        return true;
    }
}
