/*
 * Stateless action that passes "SL_QUERY" to SimpleAction and prints as "SlQuery"; any two
 * instances compare equal.
 */
package blueid.access.sdk.core;

public final class SlQueryAction extends SimpleAction {

    public static final SlQueryAction INSTANCE = new SlQueryAction();
    public static final SlQueryAction instance = INSTANCE;

    public SlQueryAction() {
        super("SL_QUERY");
    }

    @Override
    public final String toString() {
        return "SlQuery";
    }

    @Override
    public final int hashCode() {
        return 211993052;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SlQueryAction)) {
            // Any object of another class, or null, fails here; there is no state to compare
            // beyond the type.
            return false;
        }
        return true;
    }
}
