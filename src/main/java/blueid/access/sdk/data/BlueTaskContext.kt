package blueid.access.sdk.data

/*
 * Names the firmware-update steps use for the serial task types: a step gets its task and the
 * runner that stores the results of earlier tasks, and returns through BlueTaskResult.result.
 */
typealias BlueTaskContext = SerialTask
typealias BlueTaskResultStore = SealedMarker
typealias DefaultBlueTaskResultStore = SerialTaskRunner
typealias BlueTaskResult = TaskResultFactory
