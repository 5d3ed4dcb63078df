package blueid.access.sdk.commands.terminal

/**
 * The steps of updateAvr; a step reads the results of earlier ones by these ids.
 */
internal enum class AvrCommand {
    GetAuthenticationToken,
    GetCurrentAVRINFO,
    CheckIfAVRUpdateNeeded,
    DownloadLatestAVR,
    UpdateAVR,
    WaitRestart,
}
