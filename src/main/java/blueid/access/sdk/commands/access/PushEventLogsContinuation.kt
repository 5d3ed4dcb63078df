package blueid.access.sdk.commands.access
