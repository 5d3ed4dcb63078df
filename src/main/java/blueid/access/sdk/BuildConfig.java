package blueid.access.sdk;

public final class BuildConfig {
    public static final String ENVIRONMENT = "production";
}
