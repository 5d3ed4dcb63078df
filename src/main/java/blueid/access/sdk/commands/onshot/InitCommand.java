/*
 * Runs the SDK setup once and records success in the shared InitializationFlag, which
 * ReleaseCommand clears again. Only the no-argument run does any work. The other overloads restate
 * the Command defaults, so calling through the invoker with three nulls is how that run is
 * reached.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.Command;
import blueid.access.sdk.CommandInvoker;
import blueid.access.sdk.core.BlueError;
import blueid.access.sdk.core.SetupKt;
import blueid.access.sdk.pb.BlueCore;
import blueid.access.sdk.utils.I18nHolder;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

public final class InitCommand implements Command {

    @Override
    @NotNull
    public final Boolean run() throws BlueError {
        // While the flag is set, a second call throws InvalidState instead of running setup again.
        if (!InitializationFlag.initialized.get()) {
            BlueCore.BlueReturnCode returnCode = I18nHolder.toReturnCode(
                    SetupKt.blueInit());

            // A return code with number zero counts as success; any other code goes back to the
            // caller inside the BlueError.
            boolean success = returnCode.getNumber() == 0;

            if (success) {
                // The flag is set only after success, so a failed setup leaves it false and can be
                // retried.
                InitializationFlag.initialized.set(success);
                return InitializationFlag.initialized.get();
            }
            throw new BlueError(returnCode, "SDK initialization failed");
        }
        throw new BlueError(BlueCore.BlueReturnCode.InvalidState, "SDK already initialized");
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
