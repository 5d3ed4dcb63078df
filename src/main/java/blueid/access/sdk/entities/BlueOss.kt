package blueid.access.sdk.entities

/**
 * OSS types.
 *
 * @property type The OSS type value.
 *
 * @hide
 */
enum class BlueOss(val type: Int) {
    /**
     * type is embedded in keystore aliases; renumbering strands keys already stored.
     */
    So(0),
    Sid(1)
}
