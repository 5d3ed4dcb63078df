/*
 * Holds the OSS SO configuration and the OSS SO and OSS SID settings as protobuf messages, plus a
 * provisioning configuration that may be null.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore

data class BlueOfflineAccessSharedConfiguration(
    val configuration: BlueCore.BlueOssSoConfiguration,
    val ossSoSettings: BlueCore.BlueOssSoSettings,
    val ossSidSettings: BlueCore.BlueOssSidSettings,
    val provisioningConfiguration: BlueCore.BlueOssSoProvisioningConfiguration?,
)
