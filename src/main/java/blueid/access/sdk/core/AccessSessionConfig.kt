package blueid.access.sdk.core

/**
 * What an access session sends to a terminal: the action whose stored token opens it.
 */
class AccessSessionConfig(val action: String) {
    companion object {
        /** Access with the identity's OSS SO mobile token. */
        val defaultConfig = AccessSessionConfig(OssSoMobileAction.instance.name)
    }
}
