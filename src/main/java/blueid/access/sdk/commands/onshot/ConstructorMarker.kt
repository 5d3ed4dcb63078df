/*
 * Declares a class whose constructor takes an optional DefaultConstructorMarker and stores
 * nothing.
 */
package blueid.access.sdk.commands.onshot

import kotlin.jvm.internal.DefaultConstructorMarker

class ConstructorMarker(marker: DefaultConstructorMarker?)
