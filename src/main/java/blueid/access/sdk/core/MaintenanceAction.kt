/*
 * Wraps a default-timeout action under the fixed name MAINTC, printing only the action.
 */
package blueid.access.sdk.core

data class MaintenanceAction(override val action: DefaultTimeoutAction) : NamedAction("MAINTC", action) {

    override fun toString(): String = "Maintenance(action=$action)"
}
