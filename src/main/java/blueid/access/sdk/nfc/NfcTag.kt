package blueid.access.sdk.nfc

import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import blueid.access.sdk.nfc.desfire.ev1.model.command.CommandTransceiver
import blueid.access.sdk.nfc.desfire.ev1.model.command.WrappingTransceiver
import blueid.access.sdk.nfc.desfire.libfreefare.FreefareUtil

class NfcTag (
    adapter: WrappingTransceiver,
    tech: IsoDep
): NfcCallback {
    private val adapter: CommandTransceiver = adapter

    /** The transceiver the tag's frames go through (a WrappingTransceiver). */
    val technology: CommandTransceiver get() = adapter

    private val tech: TagTechnology = tech

    init {
        // Creates a DESFire tag handle, which is not kept
        FreefareUtil()
    }

    /**
     * A tag that has left the field can make isConnected throw SecurityException. That case counts
     * as not connected, so the presence timer reports the tag as lost.
     */
    val isConnected get() = try { tech.isConnected } catch (err: SecurityException) { false }

    @OptIn(ExperimentalStdlibApi::class)
    val hexId get() = tech.tag.id.toHexString()

}
