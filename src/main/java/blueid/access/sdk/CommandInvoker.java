/*
 * Sends a three-argument command call to one run overload, chosen only by which arguments are
 * null.
 */
package blueid.access.sdk;

import blueid.access.sdk.core.BlueError;

import java.lang.reflect.InvocationTargetException;

public abstract class CommandInvoker {

    public static Object invoke(Command command, Object event, Object owner, Object token) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean noArgs = event == null && owner == null && token == null;

        boolean twoArgs = (event == null && owner == null && token != null);

        // Examples: (null, null, t) calls run(t); (null, o, t) and (null, o, null) fall through to
        // run(owner, token); any non-null event throws, whatever the other two are.
        if (noArgs) {
            return command.run();
        } else if (twoArgs) {
            return command.run(token);
        } else if (event != null ) {
            throw new IllegalAccessException("Not implemented provide the correct parameters, "
                    + "Most probably this command requires no parameters but you provided some");
        } else {
            return command.run(owner, token);
        }
    }
}
