/*
 * Action that passes "ossSoMobile" straight to BlueAction and prints as "OssSoMobileAction".
 */
package blueid.access.sdk.core;

/**
 * Stateless action. Equality is by type alone, and hashCode is
 * fixed accordingly.
 */
public final class OssSoMobileAction extends BlueAction {

    /**
     * INSTANCE and instance refer to one object; since equals looks only at the class, a freshly
     * constructed OssSoMobileAction still compares equal to either.
     */
    public static final OssSoMobileAction INSTANCE = new OssSoMobileAction();
    public static final OssSoMobileAction instance = INSTANCE;

    public OssSoMobileAction() {
        super("ossSoMobile");
    }

    @Override
    public final String toString() {
        return "OssSoMobileAction";
    }

    @Override
    public final int hashCode() {
        return 75513525;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OssSoMobileAction)) {
            return false;
        }
        return true;
    }
}
