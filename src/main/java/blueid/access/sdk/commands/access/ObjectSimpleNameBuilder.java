/*
 * Appends the Kotlin simple name of an object's runtime class to a builder; a null object throws
 * NullPointerException.
 */
package blueid.access.sdk.commands.access;

import kotlin.jvm.internal.Reflection;

public abstract class ObjectSimpleNameBuilder {

    public static String appendSimpleName(Object obj, StringBuilder sb) {
        return sb.append(Reflection.getOrCreateKotlinClass(obj.getClass()).getSimpleName()).toString();
    }
}
