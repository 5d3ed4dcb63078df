package blueid.access.sdk.commands.access

/**
 * Error texts for a null argument: [prefix] followed by the simple name of the expected type.
 */
object NullArgumentText {
    fun of(type: Class<*>, prefix: StringBuilder): String = ClassSimpleNameBuilder.appendSimpleName(type, prefix)
}

/**
 * Error texts for an argument of another type: [prefix] followed by the simple name of its type.
 */
object InvalidArgumentText {
    fun of(argument: Any, prefix: StringBuilder): String = ObjectSimpleNameBuilder.appendSimpleName(argument, prefix)
}
