// Stand-in for the Tauri runtime and for Android's own side, run under Robolectric. It builds
// MainActivity, creates VpnPlugin(activity) as Tauri does, and calls a @Command method with an
// Invoke. As Android it answers each dialog opened for a result (OK, as a user who accepts, unless
// dialogAnswer says otherwise) and remembers an accepted one, and it runs TunService for the
// intents sent to it: created once, then each start command; destroyed once it stopped itself.
// After a start it waits until the tunnel is up or has failed.
package host

import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import com.core.x_tunnel.MainActivity
import com.core.x_tunnel.VpnPlugin
import com.core.x_tunnel.vpn.TunService
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

class Host(var dialogAnswer: Int = Activity.RESULT_OK) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val plugin = VpnPlugin(activity)
    private var service: ServiceController<TunService>? = null
    private var startId = 0

    val tunService: TunService? get() = service?.get()

    /** Calls the command with JSON arguments; returns the resolved JSON, or "rejected: <message>". */
    fun call(command: String, args: String = "{}"): String {
        var answer = "no answer"
        val method = VpnPlugin::class.java.methods.single { it.name == command && it.isAnnotationPresent(Command::class.java) }
        method.invoke(plugin, Invoke(JSObject(args)) { answer = it })
        answerDialogs()
        runServices()
        return answer
    }

    private fun answerDialogs() {
        val screen = shadowOf(activity)
        while (true) {
            val dialog = screen.nextStartedActivityForResult ?: return
            if (dialogAnswer == Activity.RESULT_OK) {
                if (dialog.intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                    val power = activity.getSystemService(PowerManager::class.java)
                    shadowOf(power).setIgnoringBatteryOptimizations(activity.packageName, true)
                } else {
                    ShadowVpnService.setPrepareResult(null)
                }
            }
            screen.receiveResult(dialog.intent, dialogAnswer, null)
        }
    }

    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent: Intent = app.nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(TunService::class.java, intent).create().also { service = it }
            val jobs = controller.get().coroutineContext.job
            val before = jobs.children.toSet()
            controller.get().onStartCommand(intent, 0, ++startId)
            // Waits for the job that the start launched, the tunnel's start. The traffic monitor,
            // which never ends, is launched and stored by that start before it ends; it is left out.
            val monitor = TunService::class.java.getDeclaredField("trafficJob").apply { isAccessible = true }
            jobs.children.firstOrNull { it !in before && it != monitor.get(controller.get()) }?.let { runBlocking { it.join() } }
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }
}
