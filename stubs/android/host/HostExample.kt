// The start (see README): plays the Tauri runtime for each line `command {json arguments}` of the
// calls file named by -Dcalls, and prints `command -> <answer>`. Not a test; `mvn test` leaves it out.
package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val host = Host()
        File(System.getProperty("calls") ?: "examples/calls.txt").readLines().filter { it.isNotBlank() }.forEach { line ->
            val command = line.substringBefore(' ').trim()
            println("$command -> ${host.call(command, line.substringAfter(' ', "{}"))}")
        }
    }
}
