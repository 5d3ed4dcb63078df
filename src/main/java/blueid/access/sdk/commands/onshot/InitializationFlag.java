/*
 * Process-wide flag that is true after a successful init and false again after a release.
 */
package blueid.access.sdk.commands.onshot;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InitializationFlag {
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
}
