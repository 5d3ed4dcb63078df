/*
 * Stateless ClientErrorKind printing as "NotFound"; all instances are equal and share a constant
 * hash.
 */
package blueid.access.sdk.data;

public final class NotFoundState extends ClientErrorKind {
    public static final NotFoundState INSTANCE = new NotFoundState();

    public NotFoundState() {
        super();
    }

    @Override
    public final String toString() {
        return "NotFound";
    }

    @Override
    public final int hashCode() {
        return -1885529633;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Null and other error kinds fail this test; any NotFoundState passes, since there are no
        // fields to compare.
        if (!(o instanceof NotFoundState)) {
            return false;
        }
        return true;
    }
}
