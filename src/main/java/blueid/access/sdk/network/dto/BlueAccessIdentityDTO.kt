package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK
import com.google.protobuf.ByteString
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
public data class BlueAccessIdentityDTO(
    @Required public val identityId: String,
    @Required public val role: String,
    @Required public val organization: String,
    @Required public val siteId: Int,
    @Required public val status: String,
    public val name: String? = null,
    public val description: String? = null,
    public val receiverName: String? = null,
    public val validFrom: BlueLocalTimestampDTO? = null,
    public val validTo: BlueLocalTimestampDTO? = null,
    public val organizationName: String? = null,
    public val siteName: String? = null,
    public val privateKey: String? = null
)

/**
 * Null strings become empty because protobuf setters reject null. The role's first letter is
 * title-cased to match a BlueCredentialType value name. The private key arrives Base64-encoded.
 * Inside apply the builder's own validFrom, validTo and privateKey would shadow the DTO's, hence
 * the qualified this.
 */
fun BlueAccessIdentityDTO.toBlueAccessIdentity(): BlueSDK.BlueIdentity = BlueSDK.BlueIdentity.newBuilder()
    .setName(name ?: "")
    .setDescription(description ?: "")
    .setReceiverName(receiverName ?: "")
    .setOrganization(organization)
    .setOrganizationName(organizationName ?: "")
    .setSiteId(siteId)
    .setSiteName(siteName ?: "")
    .setIdentityId(identityId)
    .setRole(BlueCore.BlueCredentialType.getDescriptor().findValueByName(role.replaceFirstChar { it.titlecase(Locale.getDefault()) }).let {
        BlueCore.BlueCredentialType.valueOf(it)
    })
    .setStatus(IdentityStatus.fromStatus(status).toString())
    .apply { this@toBlueAccessIdentity.validFrom?.let { setValidFrom(it.toBlueLocalTimestamp()) } }
    .apply { this@toBlueAccessIdentity.validTo?.let { setValidTo(it.toBlueLocalTimestamp()) } }
    .apply { this@toBlueAccessIdentity.privateKey?.let { ByteString.copyFrom(Base64.getDecoder().decode(it)).let(this::setPrivateKey) } }
    .build()
