/*
 * Action that gives the name "ossSidMobile" directly to BlueAction rather than going through
 * SimpleAction; a shared INSTANCE exists, but the public constructor can still make more objects,
 * which equals treats as the same.
 */
package blueid.access.sdk.core;

/**
 * Stateless action. Instances are equal by type, and hashCode is
 * constant to match.
 */
public final class OssSidMobileAction extends BlueAction {

    public static final OssSidMobileAction INSTANCE = new OssSidMobileAction();
    public static final OssSidMobileAction instance = INSTANCE;

    public OssSidMobileAction() {
        super("ossSidMobile");
    }

    @Override
    public final String toString() {
        return "OssSidMobileAction";
    }

    @Override
    public final int hashCode() {
        return -639020859;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null argument fails instanceof, so equals(null) returns false rather than throwing.
        if (!(o instanceof OssSidMobileAction)) {
            return false;
        }
        return true;
    }
}
