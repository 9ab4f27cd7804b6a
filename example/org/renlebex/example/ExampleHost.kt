package org.renlebex.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the script named by -Dexample (default example/sample.txt) through [Host], one
 * line at a time, printing the replies and events. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("example") ?: "example/sample.txt").forEachLine { host.line(it) }
    }
}
