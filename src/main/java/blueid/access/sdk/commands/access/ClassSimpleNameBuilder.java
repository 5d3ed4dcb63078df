/*
 * Appends the Kotlin simple name of a given class to a builder and returns the builder's full
 * text.
 */
package blueid.access.sdk.commands.access;

import kotlin.jvm.internal.Reflection;

public abstract class ClassSimpleNameBuilder {

    public static String appendSimpleName(Class clazz, StringBuilder sb) {
        return sb.append(Reflection.getOrCreateKotlinClass(clazz).getSimpleName()).toString();
    }
}
