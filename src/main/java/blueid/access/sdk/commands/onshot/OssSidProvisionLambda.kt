/*
 * Acts as the callback that works on a BlueOssId. It first reads the mobile transponder's storage
 * into a direct buffer. It then provisions with a copy of the given data that has its
 * configuration cleared. Finally it decodes the buffer as a length-delimited BlueOssSidMobile.
 * Each native call returns an integer status, which is converted with toReturnCode and handed to
 * checkReturnCode before the next step.
 */
package blueid.access.sdk.commands.onshot

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.sp.BlueOssId
import blueid.access.sdk.pb.BlueCore.BlueOssSidMobile
import blueid.access.sdk.pb.BlueCore.BlueOssSidProvisioningData
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import blueid.access.sdk.pb.BlueCore.BlueTransponderType
import blueid.access.sdk.utils.encodeDelimited
import blueid.access.sdk.utils.checkReturnCode
import blueid.access.sdk.utils.toReturnCode
import blueid.access.sdk.utils.toDirectBuffer
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer

class OssSidProvisionLambda(val provisioningData: BlueOssSidProvisioningData) :
    (BlueOssId) -> BlueOssSidMobile {

    override fun invoke(blueOssId: BlueOssId): BlueOssSidMobile {
        // A fixed 4096-byte direct buffer receives the storage output, so the storage data has to
        // fit in it.
        val allocate = ByteBuffer.allocateDirect(4096)
        checkReturnCode(
            toReturnCode(
                blueOssId.blueOssSoIdGetStorageExt(
                    BlueTransponderType.MobileTransponder.number,
                    null,
                    allocate
                )
            )
        )
        // toBuilder works on a copy, so the provisioningData property keeps its configuration.
        val provisioningData = this.provisioningData.toBuilder().run {
            clearConfiguration()
            build()
        }
        checkReturnCode(
            toReturnCode(
                blueOssId.blueOssSoIdProvisionExt(encodeDelimited(provisioningData).toDirectBuffer())
            )
        )
        checkReturnCode(BlueReturnCode.Ok)
        // The result covers the bytes from the buffer's position to its limit, as left by the
        // storage call before provisioning.
        val size = allocate.remaining()
        val byteArray = ByteArray(size)
        allocate.get(byteArray)
        // Any failure in the reflective parse, including a bad length prefix or truncated data, is
        // replaced by InvalidArguments "Error decoding message".
        return try {
            val parseFrom = BlueOssSidMobile::class.java.getDeclaredMethod(
                "parseDelimitedFrom",
                InputStream::class.java
            )
            val inputStream = ByteArrayInputStream(byteArray)
            return (parseFrom.invoke(null, inputStream)) as BlueOssSidMobile
        } catch (exception: Throwable) {
            throw BlueError(BlueReturnCode.InvalidArguments, "Error decoding message")
        }
    }
}
