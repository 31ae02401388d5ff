package m0

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import C0.VpnConfig
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.vpn.TunService
import kotlinx.coroutines.delay
import state.VpnState
import z0.ErrorReporter
import java.io.File

/**
 * Brings the tunnel up: config checked, TUN built and handed to the core, then the network
 * callback and the traffic monitor. On a failure what was taken is given back and the state
 * holds the reason.
 */
suspend fun runTunnel(service: TunService, configPath: String?) {
    VpnState.status.set("connecting")
    VpnState.lastError.set(null)
    try {
        Core.init(service)
        val path = configPath ?: File(service.filesDir, "mihomo/config.yaml").absolutePath
        val fault = Core.validateConfig(path)
        check(fault.isEmpty()) { "Invalid config: $fault" }
        service.acquireWakeLock()
        val tun = service.establishTun() ?: error("Failed to establish TUN device")
        val stack = VpnConfig(service).prefs.getString("tun_stack_mode", "gvisor") ?: "gvisor"
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val started = Core.startTun(tun.detachFd(), { fd -> service.protect(fd) }, { protocol, source, target ->
            val uid = cm.getConnectionOwnerUid(protocol, source, target)
            service.packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""
        }, stack)
        check(started) { "Core refused to start the TUN (stack $stack)" }
        service.registerNetworkCallback()
        service.startTrafficMonitor()
        VpnState.startTime.set(System.currentTimeMillis())
        VpnState.running.set(true)
        VpnState.status.set("connected")
    } catch (e: Exception) {
        ErrorReporter.report(e)
        service.stopVpn()
        VpnState.status.set("error")
        VpnState.lastError.set(e.message)
    }
}

/**
 * Once a second: the core's traffic into the state, and the speeds into the foreground
 * notification (id 1). Ends when its job is cancelled.
 */
suspend fun monitorTraffic(service: TunService) {
    val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    while (true) {
        delay(1000)
        val now = Core.getTrafficNow()
        val total = Core.getTrafficTotal()
        VpnState.uploadSpeed.set(now.upload)
        VpnState.downloadSpeed.set(now.download)
        VpnState.totalUpload.set(total.upload)
        VpnState.totalDownload.set(total.download)
        val shown = nm.activeNotifications.firstOrNull { it.id == 1 }?.notification ?: continue
        val text = "↑ ${Formatter.formatFileSize(service, now.upload)}/s  ↓ ${Formatter.formatFileSize(service, now.download)}/s"
        nm.notify(1, NotificationCompat.Builder(service, shown).setContentText(text).build())
    }
}
