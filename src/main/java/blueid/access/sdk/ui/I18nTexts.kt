/*
 * Internal extension properties that give I18nHolder the eight text names the views use, each
 * forwarding to the same-named field of its i18n object. They hold no state: every read goes to
 * i18n again, so nothing is cached here.
 */
package blueid.access.sdk.ui

import blueid.access.sdk.utils.I18nHolder

// The SDK strings the views read straight from I18nHolder
internal val I18nHolder.nfcTransponderConnected: String get() = i18n.nfcTransponderConnected
internal val I18nHolder.nfcWaitMessage: String get() = i18n.nfcWaitMessage
internal val I18nHolder.openViaOssAccessDeniedTitle: String get() = i18n.openViaOssAccessDeniedTitle
internal val I18nHolder.accessTypeDefaultTime: String get() = i18n.accessTypeDefaultTime
internal val I18nHolder.accessTypeExtendedTime: String get() = i18n.accessTypeExtendedTime
internal val I18nHolder.accessTypeToggle: String get() = i18n.accessTypeToggle
internal val I18nHolder.accessTypeClose: String get() = i18n.accessTypeClose
internal val I18nHolder.accessTypeCustomTime: String get() = i18n.accessTypeCustomTime
