/*
 * Factory returning a newly built TimberSentryLogger on every get().
 */
package blueid.access.sdk.services;

import dagger.internal.Factory;

public final class TimberSentryLoggerFactory implements Factory {
    @Override
    public Object get() {
        return new TimberSentryLogger();
    }
}
