/*
 * Network state meaning available; equality depends on type alone and hashCode is one fixed
 * constant, so equal instances hash alike.
 */
package blueid.access.sdk.services;

public final class AvailableState extends NetworkState {
    // Singleton instance
    public static final AvailableState instance = new AvailableState();

    public AvailableState() {
        super();
    }
    
    @Override
    public final String toString() {
        return "Available";
    }


    @Override
    public final int hashCode() {
        return -941175671;
    }


    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Only the type is checked, so a fresh instance equals the shared one.
        if (!(o instanceof AvailableState)) return false;
        return true;
    }
}
