/*
 * Raw Dagger factory that creates a new VersionInfoCommand on each get call; it needs no
 * dependencies.
 */
package blueid.access.sdk.commands.onshot;

import dagger.internal.Factory;

public final class DefaultCommandFactory implements Factory {

    @Override
    public final VersionInfoCommand get() {
        return new VersionInfoCommand();
    }
}
