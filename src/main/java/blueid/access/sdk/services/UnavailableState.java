/*
 * Network state meaning unavailable; equality depends on type alone and hashCode returns one fixed
 * constant, so equal instances hash alike.
 */
package blueid.access.sdk.services;

public final class UnavailableState extends NetworkState {
    // Singleton instance
    
    public static final UnavailableState instance = new UnavailableState();

    public UnavailableState() {
        super();
    }
    
    @Override
    public final String toString() {
        return "Unavailable";
    }
    
    @Override
    public final int hashCode() {
        return 2008132112;
    }


    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Only the type is checked, so a fresh instance equals the shared one.
        if (!(o instanceof UnavailableState)) return false;
        return true;
    }
}
