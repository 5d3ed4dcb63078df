/*
 * Base type for the states NfcStatusView switches on.
 */
package blueid.access.sdk.ui

abstract class NfcState
