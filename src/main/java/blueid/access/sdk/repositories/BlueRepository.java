package blueid.access.sdk.repositories;

/**
 * Declares no members; it serves only as an injection type.
 */
public interface BlueRepository {}
