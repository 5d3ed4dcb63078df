package blueid.access.sdk.core;

/**
 * Stateless action. Because equals checks only the type, hashCode must stay one fixed value for
 * every instance.
 */
public final class UpdateAction extends SimpleAction {

    public static final UpdateAction instance = new UpdateAction();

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

    /**
     * A new UpdateAction equals instance.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UpdateAction)) {
            return false;
        }
        return true;
    }
}
