package blueid.access.sdk.commands.onshot

/**
 * What blueOssSoReadConfiguration reads from the credential, passed as its readWriteFlags.
 */
enum class OssReadScope(val value: Int) {
    /** Only the credential info, enough to tell the credential type. */
    CredentialTypeOnly(1),

    /** The whole configuration: info, data, blacklist and events. */
    All(0xFF),
}
