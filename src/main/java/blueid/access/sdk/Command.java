/*
 * Defines a command that can be called with zero to three arguments. The three-argument form hands
 * off to CommandInvoker, which picks one of the other forms by looking at which arguments are
 * null. The one-, two- and zero-argument forms throw IllegalAccessException unless an implementer
 * overrides them.
 */
package blueid.access.sdk;

import blueid.access.sdk.core.BlueError;

import java.lang.reflect.InvocationTargetException;

public interface Command {

    default Object run(Object first, Object second, Object third) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Three nulls reach run(), and only a non-null third argument reaches run(Object).
        return CommandInvoker.invoke(this, first, second, third);
    }

    default Object run(Object owner, Object token) throws IllegalAccessException {
        throw new IllegalAccessException("Expected two arguments for this command but not provided the correct parameters");
    }

    default Object run(Object argument) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        throw new IllegalAccessException("Expected one argument for this command but not provided the correct parameters");
    }

    default Object run() throws BlueError, IllegalAccessException {
        throw new IllegalAccessException("Without any argument Run command is not implemented");
    }
}
