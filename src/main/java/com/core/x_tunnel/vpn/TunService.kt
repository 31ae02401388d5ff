package com.core.x_tunnel.vpn

import C0.VpnConfig
import androidx.core.app.NotificationCompat
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.util.Log
import com.core.x_tunnel.MainActivity
import com.core.x_tunnel.R
import com.core.x_tunnel.core.Core
import e0.VpnCompat
import k0.NotificationHelper
import J.ChannelInit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import m0.TunNetworkCallback
import m0.monitorTraffic
import m0.runTunnel
import state.VpnState
import z0.ErrorReporter

/**
 * TUN VPN Service.
 */
class TunService : VpnService(), CoroutineScope by CoroutineScope(Dispatchers.IO) {
    /**
     * Created lazily by acquireWakeLock and set back to null by stopVpn and onDestroy, so a later
     * acquire builds a fresh lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Non-null means a callback is currently registered; registerNetworkCallback uses this as its
     * guard against registering twice.
     */
    private var networkCallback: TunNetworkCallback? = null
    /**
     * Held so stopVpn can cancel the traffic monitor separately from the whole service scope.
     */
    private var trafficJob: Job? = null
    private var active = true


    companion object {
        private const val TAG = "TunService"
        const val ACTION_START = "com.core.x_tunnel.action.START"
        const val ACTION_STOP = "com.core.x_tunnel.action.STOP"

        /**
         * Add public (non-private) routes to VPN.
         *
         * These routes ensure all public IPs go through the VPN.
         */
        @JvmStatic
        fun addPublicRoutes(builder: VpnService.Builder, enableIPv6: Boolean) {
            for (i in 1..9) {
                builder.addRoute("$i.0.0.0", 8)
            }
            for (i in 11..99) {
                builder.addRoute("$i.0.0.0", 8)
            }
            // 100.64.0.0/10 stays outside the tunnel
            builder.addRoute("100.0.0.0", 10)
            builder.addRoute("100.128.0.0", 9)
            for (i in 101..126) {
                builder.addRoute("$i.0.0.0", 8)
            }
            for (i in 128..168) {
                builder.addRoute("$i.0.0.0", 8)
            }
            // 169.254.0.0/16 stays outside the tunnel
            builder.addRoute("169.0.0.0", 9)
            builder.addRoute("169.128.0.0", 10)
            builder.addRoute("169.192.0.0", 11)
            builder.addRoute("169.224.0.0", 12)
            builder.addRoute("169.240.0.0", 13)
            builder.addRoute("169.248.0.0", 14)
            builder.addRoute("169.252.0.0", 15)
            builder.addRoute("169.255.0.0", 16)
            for (i in 170..171) {
                builder.addRoute("$i.0.0.0", 8)
            }
            //172.16.0.0/12 non-routable
            builder.addRoute("172.0.0.0", 12)
            builder.addRoute("172.32.0.0", 11)
            builder.addRoute("172.64.0.0", 10)
            builder.addRoute("172.128.0.0", 9)
            for (i in 173..191) {
                builder.addRoute("$i.0.0.0", 8)
            }
            //192.168.0.0/16 non-routable
            builder.addRoute("192.0.0.0", 9)
            // The prefixes from /9 to /10 cover every 192.x second octet except 168. For example,
            // /13 at 192.160 spans 160–167 and /16 at 192.169 picks up 169.
            builder.addRoute("192.128.0.0", 11)
            builder.addRoute("192.160.0.0", 13)
            builder.addRoute("192.169.0.0", 16)
            builder.addRoute("192.170.0.0", 15)
            builder.addRoute("192.172.0.0", 14)
            builder.addRoute("192.176.0.0", 12)
            builder.addRoute("192.192.0.0", 10)
            for (i in 193..223) {
                builder.addRoute("$i.0.0.0", 8)
            }
            if (enableIPv6) {
                // IPv6 global unicast
                builder.addRoute("2000::", 3)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "TunService onCreate")

        // A second instance returns here before startForeground is called, so no notification is
        // posted for it.
        if (VpnState.running.get()) {
            Log.w(TAG, "Service already running, stopping...")
            stopSelf()
            return
        }

        // Foreground. Must be called within 5 seconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val enabled = nm?.areNotificationsEnabled() ?: false
            Log.i("NotificationHelper","Notifications enabled: $enabled")
            // The channel is only created when lookup finds none, so settings the user changed on
            // an existing channel are kept.
            var channel = nm?.let { NotificationHelper.findChannel(it) }
            if (channel == null) {
                Log.i("NotificationHelper","Creating notification channel: x_tunnel_vpn")
                val appName = applicationInfo.loadLabel(packageManager).toString()
                ChannelInit.ensure()
                channel = NotificationHelper.newChannel()
                channel.description = "$appName VPN service notification"
                NotificationHelper.configureChannel(channel)
                NotificationHelper.finishChannelSetup(channel)
                nm?.createNotificationChannel(channel)
            } else {
                Log.i("NotificationHelper","Notification channel already exists, importance: ${channel.importance}")
            }
        }

        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val appName = applicationInfo.loadLabel(packageManager).toString()

        // The channel id must match the channel set up above, or on API 26+ the notification has
        // no channel to post to.
        val builder = NotificationCompat.Builder(this, "x_tunnel_vpn").apply {
            setContentTitle(appName)
            setContentText("Connecting...")
            setSmallIcon(R.drawable.ic_notification)
            setOngoing(true)
            setOnlyAlertOnce(true)
            setPriority(NotificationCompat.PRIORITY_LOW)
            setCategory(NotificationCompat.CATEGORY_SERVICE)
            setContentIntent(pendingIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ this shows the notification at once instead of letting the system
                // delay foreground-service notifications.
                setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            }
        }
        val notification = builder.build()
        Log.i("NotificationHelper","Built loading notification")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnCompat.startForegroundCompat(this, notification)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "TunService onStartCommand: ${intent?.action}")

        when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                stopSelf()
                return START_NOT_STICKY
            }

            // A null intent is what the system passes when it restarts a START_STICKY service, so
            // the tunnel is relaunched with a null config path.
            ACTION_START, null -> {
                // Start VPN
                val configPath = intent?.getStringExtra("config_path")
                launch {
                    runTunnel(this@TunService, configPath)
                }
            }
        }

        // Actions other than stop and start fall through here and only keep the service sticky.
        return START_STICKY
    }


    override fun onDestroy() {
        Log.i(TAG, "TunService onDestroy")
        // stopVpn unregisters again, but by then networkCallback is null, so that second call does
        // nothing.
        unregisterNetworkCallback()
        stopVpn()

        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "WakeLock released")
            }
        }
        wakeLock = null

        // Cancels the service scope, which also stops any runTunnel or monitor coroutine still
        // running.
        cancel()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "VPN permission revoked")
        VpnState.lastError.set("VPN permission revoked")
        // stopSelf leads to onDestroy, which runs the full stopVpn teardown.
        stopSelf()
    }

   fun establishTun(): ParcelFileDescriptor? {
       val cfg = VpnConfig(this)
       val sp = cfg.prefs
        try {
            val builder = Builder()
            // The /30 holds only .1 and .2, with .1 as the interface and .2 as the DNS address
            // used below.
            builder.addAddress("172.19.0.1", 30)
            if (sp.getBoolean("allow_ipv6", false)) {
                builder.addAddress("fdfe:dcba:9876::1", 126)
            }
            if (sp.getBoolean("bypass_private_network", true)) {
                addPublicRoutes(builder, sp.getBoolean("allow_ipv6", false))
                builder.addRoute("172.19.0.2", 32)    //IPv4 only
                if (sp.getBoolean("allow_ipv6", false)) {
                    // The fdfe:: address is a unique-local address outside 2000::/3, so it also
                    // needs its own host route.
                    builder.addRoute("fdfe:dcba:9876::2", 128)
                }
            } else {
                // Route all IPv4 traffic through VPN (0.0.0.0/0)
                builder.addRoute("0.0.0.0", 0)
                if (sp.getBoolean("allow_ipv6", false)) {
                    builder.addRoute("::", 0)
                }
            }
            // Per-app access control
            applyAccessControl(builder, cfg)
            builder.setMtu(9000)
            builder.setBlocking(false)
            builder.setSession("x-tunnel")

            //DNS servers
            builder.addDnsServer("172.19.0.2")
            if (sp.getBoolean("allow_ipv6", false)) {
                builder.addDnsServer("fdfe:dcba:9876::2");
            }
            if (sp.getBoolean("allow_bypass", true)) {
               builder.allowBypass()
            }

            // API 29+ builder options
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnCompat.applyBuilderOptions(builder)
            }

            // establish() returns null when the app is not prepared for VPN, and any exception is
            // also turned into null, so callers must check for it.
            return builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish TUN device", e)
            return null
        }
    }

    private fun applyAccessControl(builder: Builder, cfg: VpnConfig) {
        val sp = cfg.prefs
        // Any mode other than the two below, including the default "accept_all", adds no per-app
        // rule, so every app is routed.
        val mode = sp.getString("access_control_mode", "accept_all") ?: "accept_all"
        when (mode) {
            "accept_selected" -> {
                val selected = sp.getStringSet("access_control_packages", emptySet()) ?: emptySet()
                // The app's own package is always added, and the set drops it if the user already
                // selected it. For example, 2 selected apps give 3 allowed entries, or 2 if one of
                // them is this app.
                val allowed = LinkedHashSet<String>(selected.size + 1).apply {
                    addAll(selected)
                    add(packageName)
                }
                for (pkg in allowed) {
                    try {
                        // This throws for packages that are not installed; catching per package
                        // lets the remaining ones still be added.
                        builder.addAllowedApplication(pkg)
                    } catch (th: Throwable) {
                        ErrorReporter.report(th)
                    }
                }
            }

            "deny_selected" -> {
                val selected = sp.getStringSet("access_control_packages", emptySet()) ?: emptySet()
                var removedSelf = false
                val disallowed = LinkedHashSet<String>(selected.size)
                for (pkg in selected) {
                    // The app itself is never disallowed, and a set can hold its name at most
                    // once, so the flag only skips that single match.
                    if (!removedSelf && pkg == packageName) {
                        removedSelf = true
                        continue
                    }
                    disallowed.add(pkg)
                }
                for (pkg in disallowed) {
                    try {
                        builder.addDisallowedApplication(pkg)
                    } catch (th: Throwable) {
                        ErrorReporter.report(th)
                    }
                }
            }
        }
    }

    fun acquireWakeLock() {
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "x-tunnel:vpn"
            ).apply {
                // Not reference counted: a single release frees the lock however many times
                // acquire ran.
                setReferenceCounted(false)
            }
        }

        // The check keeps a held lock from being acquired again. acquire has no timeout, so the
        // lock stays held until stopVpn or onDestroy releases it.
        if (wakeLock?.isHeld == false) {
            wakeLock?.acquire()
            Log.i(TAG, "WakeLock acquired")
        }
    }

    fun registerNetworkCallback() {
        if (networkCallback != null) return

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = TunNetworkCallback(this)
        // Requests any network with internet capability, so the callback sees changes of the
        // underlying network.
        cm.registerNetworkCallback(request, networkCallback!!)
        Log.i(TAG, "Network callback registered")
    }


    fun unregisterNetworkCallback() {
        networkCallback?.let {
            try {
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
                Log.i(TAG, "Network callback unregistered")
            } catch (e: Exception) {
                // A failure here is only logged, and the field is still cleared below, so later
                // registration is not blocked.
                Log.w(TAG, "Failed to unregister network callback", e)
            }
        }
        networkCallback = null
    }

    fun startTrafficMonitor() {
        // This reads a named preferences file directly rather than going through VpnConfig.prefs
        // as establishTun does.
        val prefs = getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean("dynamic_notification", true)

        if (!enabled) {
            Log.i(TAG, "Dynamic notification disabled, skipping traffic monitor")
            return
        }

        Log.i(TAG, "Starting traffic monitor...")

        // Not guarded against running twice; a second call replaces trafficJob and leaves the
        // earlier job reachable only through the service scope.
        trafficJob = launch {
            monitorTraffic(this@TunService)
        }
    }

    fun stopVpn() {
        Log.i(TAG, "Stopping VPN...")

        // The monitor is cancelled before the speed counters below are zeroed.
        trafficJob?.cancel()
        trafficJob = null

        unregisterNetworkCallback()
        VpnState.lastError.set(null)
        // Core.stop returns early when the TUN is not running, so calling stopVpn more than once
        // only resets VpnState again.
        Core.stop()
        VpnState.running.set(false)
        VpnState.status.set("disconnected")
        VpnState.uploadSpeed.set(0)
        VpnState.downloadSpeed.set(0)
        VpnState.startTime.set(0)

        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.i(TAG, "WakeLock released")
            }
        }
        wakeLock = null

        Log.i(TAG, "VPN stopped")
    }
}
