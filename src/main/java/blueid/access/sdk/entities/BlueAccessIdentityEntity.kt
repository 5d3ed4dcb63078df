/*
 * Room row of the identities table, keyed by identityId, that converts into the
 * BlueSDK.BlueIdentity protobuf. The companion encrypts the private key through SecurityComponent
 * before the entity is built. decryptPrivateKey reverses it under the same alias, and both derive
 * that alias from identityId alone, so the stored ciphertext only decrypts while identityId stays
 * the same. toBlueAccessIdentity leaves the key out, and the private-key variant adds the
 * decrypted bytes to that result.
 */
package blueid.access.sdk.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import blueid.access.sdk.network.dto.IdentityStatus
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.security.SecurityComponent
import com.google.protobuf.ByteString

/**
 * Local cached identity; its private key is stored encrypted under a keystore key of its own.
 */
@Entity(
    tableName = "identities"
)
data class BlueAccessIdentityEntity(
    @PrimaryKey
    val identityId: String,
    val encryptedPrivateKey: ByteArray,
    val identityRole: BlueCore.BlueCredentialType,
    val organisation: String,
    val siteId: Int,
    val name: String? = null,
    val description: String? = null,
    val receiverName: String? = null,
    val validFrom: BlueCore.BlueLocalTimestamp? = null,
    val validTo: BlueCore.BlueLocalTimestamp? = null,
    val organisationName: String? = null,
    val siteName: String? = null,
    val status: IdentityStatus
) {
    companion object {
        /**
         * The alias is the class's full name, a colon and the id: identity abc gives
         * blueid.access.sdk.entities.BlueAccessIdentityEntity:abc. Every encrypt and decrypt here
         * goes through this one derivation.
         */
        private fun keyAlias(identityId: String): String =
            "${BlueAccessIdentityEntity::class.java.name}:$identityId"

        fun encryptPrivateKey(keyStore: SecurityComponent, identityId: String, privateKey: ByteArray): ByteArray =
            keyStore.encrypt(keyAlias(identityId), privateKey)
    }

    fun decryptPrivateKey(keyStore: SecurityComponent): ByteArray =
        keyStore.decrypt(keyAlias(identityId), encryptedPrivateKey)

    /**
     * The identity without its private key; absent texts become empty, as on the DTO path.
     */
    fun toBlueAccessIdentity(): BlueSDK.BlueIdentity = BlueSDK.BlueIdentity.newBuilder()
        .setIdentityId(identityId)
        .setRole(identityRole)
        .setOrganization(organisation)
        .setOrganizationName(organisationName ?: "")
        .setSiteId(siteId)
        .setSiteName(siteName ?: "")
        .setName(name ?: "")
        .setDescription(description ?: "")
        .setReceiverName(receiverName ?: "")
        .setStatus(status.toString())
        .apply { this@BlueAccessIdentityEntity.validFrom?.let { setValidFrom(it) } }
        .apply { this@BlueAccessIdentityEntity.validTo?.let { setValidTo(it) } }
        .build()

    /**
     * Builds the keyless identity first, then copies the decrypted bytes into a ByteString on a
     * new builder from that result.
     */
    fun toBlueAccessIdentityWithPrivateKey(keyStore: SecurityComponent): BlueSDK.BlueIdentity =
        toBlueAccessIdentity().toBuilder()
            .setPrivateKey(ByteString.copyFrom(decryptPrivateKey(keyStore)))
            .build()

    // Identity is determined by the primary key only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BlueAccessIdentityEntity

        // Only identityId counts, so rows that differ in status or key still compare equal. The
        // generated data-class equals would instead compare encryptedPrivateKey by array
        // reference.
        return identityId == other.identityId
    }

    override fun hashCode(): Int = identityId.hashCode()
}
