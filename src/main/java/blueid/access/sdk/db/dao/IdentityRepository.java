package blueid.access.sdk.db.dao;

/**
 * It declares no methods of its own; the identity queries come from IdentityTable.
 */
public interface IdentityRepository extends IdentityTable {
}
