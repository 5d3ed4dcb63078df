/*
 * Stateless ClientErrorKind whose toString returns "NotAccepted"; instances are equal by class and
 * hash to one fixed value.
 */
package blueid.access.sdk.data;

public final class NotAcceptableState extends ClientErrorKind {
    public static final NotAcceptableState INSTANCE = new NotAcceptableState();

    public NotAcceptableState() {
        super();
    }

    @Override
    public final String toString() {
        // The printed text is "NotAccepted", which differs from the class name, so anything
        // matching on toString must use this string.
        return "NotAccepted";
    }

    @Override
    public final int hashCode() {
        return -643423190;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NotAcceptableState)) {
            return false;
        }
        return true;
    }
}
