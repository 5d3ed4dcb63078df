/*
 * Supplies reusable SQL that overwrites ten identities columns for one identityId. Parameters bind
 * in the order written, so name is index 1 and identityId is index 11.
 */
package blueid.access.sdk.db.dao;

import androidx.room.SharedSQLiteStatement;

import blueid.access.sdk.db.BlueAppDatabase;

public final class IdentityUpdateStatement
extends SharedSQLiteStatement {
    public IdentityUpdateStatement(BlueAppDatabase blueAppDatabase) {
        super(blueAppDatabase);
    }

    @Override
    public final String createQuery() {
        return "UPDATE identities SET name=?, siteId=?, siteName=?, organisation=?, status=?, organisationName=?,\n            description=?, receiverName=?, validTo=?, validFrom=? WHERE identityId=? ";
    }
}
