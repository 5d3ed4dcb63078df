/*
 * Stateless ClientErrorKind printing as "Forbidden"; equality is by class only, with a hash that
 * never changes.
 */
package blueid.access.sdk.data;

public final class ForbiddenState extends ClientErrorKind {
    public static final ForbiddenState INSTANCE = new ForbiddenState();

    public ForbiddenState() {
        super();
    }

    @Override
    public final String toString() {
        return "Forbidden";
    }

    @Override
    public final int hashCode() {
        return -2021558135;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only another ForbiddenState passes; a different ClientErrorKind or null makes equals
        // return false.
        if (!(o instanceof ForbiddenState)) {
            return false;
        }
        return true;
    }
}
