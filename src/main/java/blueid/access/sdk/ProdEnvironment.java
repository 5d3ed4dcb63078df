/*
 * Production environment configuration with a shared instance. Equality goes by type alone, so any
 * two ProdEnvironment objects are equal and share one fixed hash code.
 */
package blueid.access.sdk;

public final class ProdEnvironment extends EnvironmentConfig {

    public static final ProdEnvironment instance = new ProdEnvironment();

    public ProdEnvironment() {
        super("production", "https://cloud.accessvendor.example/");
    }

    @Override
    public final String toString() {
        return "Prod";
    }

    @Override
    public final int hashCode() {
        return 168835317;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // Every instance is built with the same name and URL, so the type check is enough.
        if (!(other instanceof ProdEnvironment)) return false;
        return true;
    }
}
