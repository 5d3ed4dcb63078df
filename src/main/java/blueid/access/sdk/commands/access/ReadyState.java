/*
 * Stateless "Ready" value of SyncTaskBase, built with a null argument. Equality goes by type, so
 * any ReadyState equals the shared instance and has the same fixed hash code.
 */
package blueid.access.sdk.commands.access;

public final class ReadyState extends SyncTaskBase {

    public final static ReadyState instance = new ReadyState();

    public ReadyState() {
        super(null);
    }

    @Override
    public final String toString() {
        return "Ready";
    }

    @Override
    public final int hashCode() {
        return -388249313;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReadyState)) return false;
        return true;
    }
}
