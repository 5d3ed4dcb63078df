package blueid.access.sdk.services.bluetooth

interface BluetoothOperations {
    suspend fun subscribe()
    suspend fun startScan(): ByteArray
    suspend fun sendData(data: ByteArray)
}
