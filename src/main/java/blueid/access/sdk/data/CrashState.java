/*
 * Stateless ServerErrorKind whose toString is "Crash"; it is equal to any other CrashState and has
 * a constant hash.
 */
package blueid.access.sdk.data;

public final class CrashState extends ServerErrorKind {
    /**
     * Shared object for callers; the public constructor can still create others, which compare
     * equal to this one.
     */
    public static final CrashState INSTANCE = new CrashState();

    public CrashState() {
        super();
    }

    @Override
    public final String toString() {
        return "Crash";
    }

    @Override
    public final int hashCode() {
        return 1176727999;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CrashState)) {
            return false;
        }
        return true;
    }
}
