/*
 * Interface that adds no members beyond those inherited from IdentityJwtTable.
 */
package blueid.access.sdk.db.dao;

public interface IdentityJwtDao extends IdentityJwtTable {
}
