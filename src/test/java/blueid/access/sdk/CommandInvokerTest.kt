/*
 * Checks the three-argument run of Command, which picks an overload by which arguments are
 * non-null. None set gives run(). Only the last gives run(argument). A second argument gives
 * run(owner, token), even with a null token. A non-null first argument throws
 * IllegalAccessException.
 */
package blueid.access.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CommandInvokerTest {
    private class Recorder : Command {
        override fun run(): Any = "run()"
        override fun run(argument: Any?): Any = "run($argument)"
        override fun run(owner: Any?, token: Any?): Any = "run($owner, $token)"
    }

    @Test
    fun threeArgumentRunPicksTheOverloadByWhichArgumentsAreSet() {
        val command = Recorder()
        assertEquals("run()", command.run(null, null, null))
        assertEquals("run(t)", command.run(null, null, "t"))
        assertEquals("run(o, t)", command.run(null, "o", "t"))
        assertEquals("run(o, null)", command.run(null, "o", null))
        assertThrows(IllegalAccessException::class.java) { command.run("e", null, null) }
    }
}
