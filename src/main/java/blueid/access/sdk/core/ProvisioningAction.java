/*
 * Stateless action giving SimpleAction the code "PROVI" while toString reports "Provisioning"; all
 * instances are interchangeable under equals and hashCode.
 */
package blueid.access.sdk.core;

public final class ProvisioningAction extends SimpleAction {

    public static final ProvisioningAction INSTANCE = new ProvisioningAction();
    public static final ProvisioningAction instance = INSTANCE;

    public ProvisioningAction() {
        super("PROVI");
    }

    @Override
    public final String toString() {
        return "Provisioning";
    }

    @Override
    public final int hashCode() {
        return -1309923552;
    }

    @Override
    public final boolean equals(Object o1) {
        // Identity is checked first only as a shortcut; the instanceof test that follows already
        // accepts every ProvisioningAction.
        if (this == o1) {
            return true;
        }
        if (!(o1 instanceof ProvisioningAction)) {
            return false;
        }
        return true;
    }
}
