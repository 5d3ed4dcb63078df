/*
 * Aborts the owner's DFU controller when invoked, if one is set.
 */
package blueid.access.sdk.commands.access

internal class AbortDfuAction(private val owner: FirmwareUpdater) : () -> Unit {
    override operator fun invoke() {
        owner.dfuController?.abort();
    }
}
