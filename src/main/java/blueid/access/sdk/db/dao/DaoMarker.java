package blueid.access.sdk.db.dao;

/**
 * Declares no members of its own; the credentials table's methods come from CredentialTable.
 */
public interface DaoMarker extends CredentialTable {
}
