package blueid.access.sdk;

import blueid.access.sdk.core.BlueError;

import java.lang.reflect.InvocationTargetException;

/**
 * The commands shown send the three-argument form through CommandInvoker, which then calls one of
 * the other overloads.
 */
public interface Command {

    Object run(Object first, Object second, Object third) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    Object run(Object owner, Object token) throws IllegalAccessException;

    Object run(Object argument) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

    Object run() throws BlueError, IllegalAccessException;
}
