/*
 * Stateless ClientErrorKind printing as "MethodNotAllowed"; every instance equals every other and
 * shares one constant hash.
 */
package blueid.access.sdk.data;

public final class MethodNotAllowedState extends ClientErrorKind {
    /**
     * Single shared object; since equality ignores identity past the first check, new instances
     * behave the same way.
     */
    public static final MethodNotAllowedState INSTANCE = new MethodNotAllowedState();

    public MethodNotAllowedState() {
        super();
    }

    @Override
    public final String toString() {
        return "MethodNotAllowed";
    }

    @Override
    public final int hashCode() {
        return -204123002;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MethodNotAllowedState)) {
            return false;
        }
        return true;
    }
}
