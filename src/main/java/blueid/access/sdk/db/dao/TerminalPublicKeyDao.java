/*
 * Interface that adds nothing beyond the members inherited from TerminalPublicKeyTable.
 */
package blueid.access.sdk.db.dao;

public interface TerminalPublicKeyDao extends TerminalPublicKeyTable {
}
