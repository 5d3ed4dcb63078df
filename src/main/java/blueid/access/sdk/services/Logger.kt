package blueid.access.sdk.services

/**
 * The SDK's logger; one type with [ServiceBridge], so either name takes the instance the logger
 * factory hands out.
 */
typealias Logger = ServiceBridge
