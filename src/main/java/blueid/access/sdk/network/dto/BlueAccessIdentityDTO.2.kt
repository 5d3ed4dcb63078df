package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.pb.BlueSDK

import com.google.protobuf.ByteString

import java.util.Base64
import java.util.Locale

/**
 * Null strings become empty because protobuf setters reject null. The role's first letter is
 * title-cased to match a BlueCredentialType value name. The private key arrives Base64-encoded.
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
    .apply { validFrom?.let { setValidFrom(it.toBlueLocalTimestamp()) } }
    .apply { validTo?.let { setValidTo(it.toBlueLocalTimestamp()) } }
    .apply { privateKey?.let { ByteString.copyFrom(Base64.getDecoder().decode(it)).let(this::setPrivateKey) } }
    .build()
