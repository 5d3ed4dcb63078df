/*
 * Development environment configuration with a shared instance. Equality goes by type alone, so
 * any two DevEnvironment objects are equal and share one fixed hash code.
 */
package blueid.access.sdk;

public final class DevEnvironment extends EnvironmentConfig {

    public static final DevEnvironment instance = new DevEnvironment();

    public DevEnvironment() {
        super("development", "https://dev.cloud.accessvendor.example/");
    }

    @Override
    public final String toString() {
        return "Dev";
    }

    @Override
    public final int hashCode() {
        return 1806549687;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        // Every instance is built with the same name and URL, so the type check is enough.
        if (!(other instanceof DevEnvironment)) return false;
        return true;
    }
}
