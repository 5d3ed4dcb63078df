package blueid.access.sdk

/**
 * Entry point for handling commands.
 */
val blueCommands = BlueCommands
