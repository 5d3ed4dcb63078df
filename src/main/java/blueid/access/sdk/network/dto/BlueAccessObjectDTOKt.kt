package blueid.access.sdk.network.dto
