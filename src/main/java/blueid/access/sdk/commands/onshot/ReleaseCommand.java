/*
 * Shuts down the SDK set up by InitCommand and clears the shared InitializationFlag so that init
 * can run again. Only the no-argument run does any work; the other overloads restate the Command
 * defaults.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.Command;
import blueid.access.sdk.CommandInvoker;
import blueid.access.sdk.core.BlueError;
import blueid.access.sdk.core.SetupKt;
import blueid.access.sdk.pb.BlueCore;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

public final class ReleaseCommand implements Command {

    @NotNull
    @Override
    public final Boolean run() throws BlueError {
        // Releasing while not initialized throws InvalidState without calling blueRelease, so a
        // double release is reported rather than run twice.
        if (InitializationFlag.initialized.get()) {
            SetupKt.blueRelease();
            // Cleared only after blueRelease returns; if blueRelease throws, the flag stays set.
            InitializationFlag.initialized.set(false);
            return true;
        }
        throw new BlueError(BlueCore.BlueReturnCode.InvalidState);
    }

    @Override
    public Object run(Object first, Object second, Object third) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return CommandInvoker.invoke(this, first, second, third);
    }

    @Override
    public Object run(Object owner, Object token) throws IllegalAccessException {
        throw new IllegalAccessException("Expected two arguments for this command but not provided the correct parameters");
    }

    @Override
    public Object run(Object argument) throws IllegalAccessException {
        throw new IllegalAccessException("Expected one argument for this command but not provided the correct parameters");
    }
}
