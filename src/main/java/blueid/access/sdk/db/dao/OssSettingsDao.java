/*
 * Interface that adds no members beyond those inherited from OssSettingsTable.
 */
package blueid.access.sdk.db.dao;

public interface OssSettingsDao extends OssSettingsTable {
}
