package blueid.access.sdk

/**
 * Event names arrive with a lowercase first letter, such as "deviceAdded".
 */
interface BluePluginDelegate {
	/**
	 * Fired when some async event happened
	 * that the SDK should alert its listeners that it occurred.
	 */
	fun listenerEvent(eventName: String, eventData: Map<String, Any?>)
}
