/*
 * Stateless ClientErrorKind whose toString is "BadRequest"; any two instances compare equal and
 * share one constant hash.
 */
package blueid.access.sdk.data;

public final class BadRequestState extends ClientErrorKind {
    public static final BadRequestState INSTANCE = new BadRequestState();

    public BadRequestState() {
        super();
    }

    @Override
    public final String toString() {
        return "BadRequest";
    }

    @Override
    public final int hashCode() {
        return 2030117946;
    }

    @Override
    public final boolean equals(Object o1) {
        if (this == o1) {
            return true;
        }
        // Rejects null and every other ClientErrorKind subtype, so only BadRequestState objects
        // equal each other.
        if (!(o1 instanceof BadRequestState)) {
            return false;
        }
        return true;
    }
}
