/*
 * Internal immutable holder for one credential's offline synchronization outcome, pairing optional
 * protobuf configurations with a list of shared configurations and acknowledgement and
 * new-credential flags.
 */
package blueid.access.sdk.network.dto

import blueid.access.sdk.pb.BlueCore

internal data class BlueSynchronizeOfflineResult(
    val credentialId: String,
    val configuration: BlueCore.BlueOssSoConfiguration?,
    val provisioningConfiguration: BlueCore.BlueOssSoProvisioningConfiguration?,
    val sharedConfigurations: List<BlueOfflineAccessSharedConfiguration>,
    val acknowledgeable: Boolean,
    val isNewCredential: Boolean
)
