/*
 * Holds one shared TimberSentryLoggerFactory instance for reuse.
 */
package blueid.access.sdk.services;

public abstract class ServiceModule {
    public static final TimberSentryLoggerFactory INSTANCE = new TimberSentryLoggerFactory();
}
