/*
 * Enumerates the access channel kinds a stored credential can record.
 */
package blueid.access.sdk.entities

enum class AccessType {
    MOBILE,
    OFFLINE,
    QRCODE,
    APPLEPASS
}
