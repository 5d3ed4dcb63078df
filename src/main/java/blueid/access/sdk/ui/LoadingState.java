/*
 * Lock-open state whose text form is "Loading". Any two LoadingState objects are equal and hash
 * alike, so a new instance and LOADING are interchangeable in comparisons and hashed collections.
 */
package blueid.access.sdk.ui;

public final class LoadingState extends LockOpenState {
    public static final LoadingState LOADING = new LoadingState();

    public LoadingState() {
        super();
    }

    @Override
    public final String toString() {
        return "Loading";
    }

    @Override
    public final int hashCode() {
        return -445678832;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LoadingState)) {
            return false;
        }
        return true;
    }
}
