/*
 * Stands in for an NFC DESFire access card held to the phone: an in-memory card of applications
 * and files that answers the frames of the native stand-in stubs/blueid-lib in their own layout
 * (request = command byte + arguments, reply = data + ISO status word, 9000 for success; see the
 * OSS part of blueid-lib.c). tag() gives the android.nfc.Tag (IsoDep) to hand to the SDK's reader mode;
 * ShadowCardIsoDep routes that tag's IsoDep.transceive here. Test-side code.
 */
package stubs.card

import android.nfc.Tag
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

class DesfireCard(private val uid: ByteArray, private val capacity: Int = 8192) {
    /** Applications by AID (0 is the card level), each a map of file numbers to contents. */
    private val apps = LinkedHashMap<Int, LinkedHashMap<Int, ByteArray>>().apply { put(0, LinkedHashMap()) }
    private var selected = 0

    val applications: Set<Int> @Synchronized get() = apps.keys - 0

    /** The tag the phone sees: this card's UID and the IsoDep technology. */
    fun tag(): Tag {
        cards[uid.toList()] = this
        return Tag.createMockTag(uid, intArrayOf(ISO_DEP), arrayOf(Bundle()), 0L)
    }

    @Synchronized
    fun transceive(frame: ByteArray): ByteArray {
        if (frame.isEmpty()) return BAD_FRAME
        val args = frame.copyOfRange(1, frame.size)
        fun aid() = if (args.size == 3) (u(args, 0) shl 16) or (u(args, 1) shl 8) or u(args, 2) else -1
        fun reply(status: ByteArray, vararg data: Byte) = data + status
        val files = apps.getValue(selected)
        return when (frame[0].toInt().toChar()) {
            'S' -> if (aid() in apps) { selected = aid(); reply(OK) } else reply(NOT_FOUND)
            'A' -> when {
                selected != 0 || aid() <= 0 -> reply(BAD_FRAME)
                aid() in apps -> reply(EXISTS)
                else -> { apps[aid()] = LinkedHashMap(); reply(OK) }
            }
            'D' -> if (selected == 0 && aid() != 0 && apps.remove(aid()) != null) reply(OK) else reply(NOT_FOUND)
            'F' -> { apps.keys.retainAll(setOf(0)); selected = 0; reply(OK) }
            'M' -> free().let { reply(OK, (it shr 8).toByte(), it.toByte()) }
            'C' -> {
                val size = if (args.size == 3) u(args, 1) shl 8 or u(args, 2) else -1
                when {
                    selected == 0 || size < 0 -> reply(BAD_FRAME)
                    args[0].toInt() in files -> reply(EXISTS)
                    size > free() -> reply(NO_ROOM)
                    else -> { files[args[0].toInt()] = ByteArray(size); reply(OK) }
                }
            }
            'L' -> files[args.getOrNull(0)?.toInt()]?.let { reply(OK, (it.size shr 8).toByte(), it.size.toByte()) } ?: reply(NOT_FOUND)
            'R', 'W' -> {
                val file = files[args.getOrNull(0)?.toInt()] ?: return reply(NOT_FOUND)
                if (args.size < 4) return reply(BAD_FRAME)
                val offset = u(args, 1) shl 8 or u(args, 2)
                val count = if (frame[0] == 'R'.code.toByte()) u(args, 3) else args.size - 3
                when {
                    offset + count > file.size -> reply(NO_ROOM)
                    frame[0] == 'R'.code.toByte() -> reply(OK, *file.copyOfRange(offset, offset + count))
                    else -> { args.copyInto(file, offset, 3); reply(OK) }
                }
            }
            else -> reply(BAD_FRAME)
        }
    }

    private fun free() = capacity - apps.values.sumOf { files -> files.values.sumOf { it.size } }

    private fun u(bytes: ByteArray, i: Int) = bytes[i].toInt() and 0xFF

    companion object {
        private const val ISO_DEP = 3 // android.nfc.tech.TagTechnology.ISO_DEP
        // ISO 7816-4 status words
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val NO_ROOM = byteArrayOf(0x6A, 0x84.toByte())
        private val EXISTS = byteArrayOf(0x6A, 0x89.toByte())
        private val BAD_FRAME = byteArrayOf(0x6D, 0x00)

        private val cards = ConcurrentHashMap<List<Byte>, DesfireCard>()

        /** The card whose tag this is, if it was made by [tag]. */
        fun of(tag: Tag): DesfireCard? = cards[tag.id.toList()]
    }
}
