package blueid.access.sdk.db.dao;

/**
 * Declares no members, so it adds no behaviour to any type that implements it.
 */
public interface TerminalTokenDao {
}
