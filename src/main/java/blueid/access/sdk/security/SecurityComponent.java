package blueid.access.sdk.security;

/**
 * Declares no members; used only as an injected type.
 */
public interface SecurityComponent {}
