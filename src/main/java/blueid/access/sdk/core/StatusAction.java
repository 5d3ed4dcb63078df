/*
 * Stateless action giving SimpleAction the code "STATUS" and printing as "Status"; instances are
 * equal by type alone.
 */
package blueid.access.sdk.core;

public final class StatusAction extends SimpleAction {

    public static final StatusAction INSTANCE = new StatusAction();
    /**
     * instance is a second name for INSTANCE, so code using either field gets the same object.
     */
    public static final StatusAction instance = INSTANCE;

    public StatusAction() {
        super("STATUS");
    }

    @Override
    public final String toString() {
        return "Status";
    }

    @Override
    public final int hashCode() {
        return -678033819;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusAction)) {
            return false;
        }
        return true;
    }
}
