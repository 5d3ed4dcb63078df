package blueid.access.sdk.network.dto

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
