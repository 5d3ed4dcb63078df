/*
 * Checks that toReturnCode maps raw native integers and a protobuf enum number to return codes.
 * Also checks that checkReturnCode returns 0 for Ok and throws a BlueError carrying Timeout for
 * Timeout.
 */
package blueid.access.sdk.utils

import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore.BlueReturnCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReturnCodeTest {
    @Test
    fun nativeCodesMapToReturnCodes() {
        assertEquals(BlueReturnCode.Ok, toReturnCode(7))
        assertEquals(BlueReturnCode.Pending, toReturnCode(1))
        assertEquals(BlueReturnCode.Timeout, toReturnCode(BlueReturnCode.Timeout.number))
        assertEquals(0, checkReturnCode(BlueReturnCode.Ok))
        val error = assertThrows(BlueError::class.java) { checkReturnCode(BlueReturnCode.Timeout) }
        assertEquals(BlueReturnCode.Timeout, error.returnCode)
    }
}
