package blueid.access.sdk.core

/*
 * Terminal actions named by their callers that have no class of their own elsewhere. Each keeps
 * the 30 s timeout of SimpleAction; the name is the command the terminal token carries.
 */

/** Reads the AVR firmware info of the terminal. */
data object AvrInfoAction : SimpleAction("AVRINF")

/** Opens an AVR update on the terminal before the AVR_UPD blocks are sent. */
data object PrepareTarget : SimpleAction("AVR_BEG")

/** Clears the blacklist stored on the terminal. */
data object ClearBlacklistAction : SimpleAction("BL_CLEAR")

/** Writes blacklist entries to the terminal. */
data object DeployBlacklistAction : SimpleAction("BL_DEPLOY")

/** Applies the SDK's default settings to an unclaimed terminal. */
data object SdkSettings : SimpleAction("SETTINGS")

/** Reads a batch of the terminal's event log. */
val evQueryAction: BlueAction = object : SimpleAction("EV_QUERY") {}

/** Ends an AVR update after the last block. */
enum class CoreDefaults(val id: String, val timeout: Long = 30L) { avrEnd("AVR_END") }

/** Commands of a device without a terminal session. */
enum class DeviceCommand(val id: String) { startBootloader("BOOTLD") }

/** Command types a token carries. */
enum class BlueCommandType(val value: String, val timeout: Long = 30L) { PING("PING") }
