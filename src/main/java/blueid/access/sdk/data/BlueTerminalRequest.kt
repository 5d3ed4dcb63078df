/*
 * Holds a terminal action name and optional payload bytes. equals and hashCode are overridden so
 * that two requests match when their action and byte contents match, rather than by ByteArray
 * identity as the generated versions would.
 */
package blueid.access.sdk.data

data class BlueTerminalRequest(val action: String, val data: ByteArray? = null) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlueTerminalRequest) return false

        if (action != other.action) return false
        if (data != null) {
            if (other.data == null) return false
            if (!data.contentEquals(other.data)) return false
        } else if (other.data != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        result = 31 * result + (data?.contentHashCode() ?: 0)
        return result
    }
}
