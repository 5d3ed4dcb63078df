/*
 * Stateless ClientErrorKind printing as "PaymentRequired"; any two instances compare equal and
 * share one constant hash code.
 */
package blueid.access.sdk.data;

public final class PaymentRequiredState extends ClientErrorKind {
    public static final PaymentRequiredState INSTANCE = new PaymentRequiredState();

    public PaymentRequiredState() {
        super();
    }

    @Override
    public final String toString() {
        return "PaymentRequired";
    }

    @Override
    public final int hashCode() {
        return 295668821;
    }

    @Override
    public final boolean equals(Object o) {
        // Quick return for comparing the object with itself; the instanceof test below gives the
        // same answer for other instances.
        if (this == o) {
            return true;
        }
        if (!(o instanceof PaymentRequiredState)) {
            return false;
        }
        return true;
    }
}
