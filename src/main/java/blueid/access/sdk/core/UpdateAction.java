/*
 * Stateless action that passes "UPDATE" to SimpleAction and prints as "Update"; all instances
 * compare equal.
 */
package blueid.access.sdk.core;

public final class UpdateAction extends SimpleAction {

    public static final UpdateAction INSTANCE = new UpdateAction();
    public static final UpdateAction instance = INSTANCE;

    public UpdateAction() {
        super("UPDATE");
    }

    @Override
    public final String toString() {
        return "Update";
    }

    @Override
    public final int hashCode() {
        return -624398532;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            // Fast path for the shared object; other UpdateAction instances reach the same true
            // result through the instanceof check.
            return true;
        }
        if (!(o instanceof UpdateAction)) {
            return false;
        }
        return true;
    }
}
