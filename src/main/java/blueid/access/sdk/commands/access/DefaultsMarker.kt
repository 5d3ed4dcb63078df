/*
 * Declares a wrapper class whose constructor takes a nullable DefaultConstructorMarker.
 */
package blueid.access.sdk.commands.access

import kotlin.jvm.internal.DefaultConstructorMarker

internal class DefaultsMarker(marker: DefaultConstructorMarker?)
