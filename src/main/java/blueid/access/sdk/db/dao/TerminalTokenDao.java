package blueid.access.sdk.db.dao;

/**
 * Declares no members of its own; the terminal token methods come from TerminalTokenTable.
 */
public interface TerminalTokenDao extends TerminalTokenTable {
}
