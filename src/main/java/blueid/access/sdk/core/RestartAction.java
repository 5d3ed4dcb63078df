/*
 * Stateless action that passes the code "RESET" to SimpleAction, although toString prints
 * "RESTART"; every instance equals every other.
 */
package blueid.access.sdk.core;

public final class RestartAction extends SimpleAction {

    public static final RestartAction INSTANCE = new RestartAction();
    public static final RestartAction instance = INSTANCE;

    public RestartAction() {
        // The string given to the superclass is "RESET", so anything read back through
        // SimpleAction sees that code, not the "RESTART" text.
        super("RESET");
    }

    @Override
    public final String toString() {
        return "RESTART";
    }

    @Override
    public final int hashCode() {
        return -1791219204;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RestartAction)) {
            return false;
        }
        return true;
    }
}
