/*
 * Stateless action that hands the code "AVR_UPD" to SimpleAction yet shows itself as "AVRUPD" in
 * toString; equality depends on the class alone.
 */
package blueid.access.sdk.core;

public final class AvrUpdateAction extends SimpleAction {

    public static final AvrUpdateAction INSTANCE = new AvrUpdateAction();
    public static final AvrUpdateAction instance = INSTANCE;

    public AvrUpdateAction() {
        super("AVR_UPD");
    }

    @Override
    public final String toString() {
        return "AVRUPD";
    }

    @Override
    public final int hashCode() {
        return -1221542017;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AvrUpdateAction)) {
            return false;
        }
        // Reaching here means o is a non-null AvrUpdateAction, and with no fields to compare, any
        // two instances count as equal.
        return true;
    }
}
