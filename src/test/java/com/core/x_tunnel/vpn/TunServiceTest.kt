/*
 * Runs TunService end to end through Host and the device shadows. ShadowVpnBuilder records the
 * Builder and the file that plays the TUN, and the Builder's hidden config shows the routes, DNS
 * servers and app lists that were set. Because Host waits for each start to succeed or fail,
 * status replies read right after a start are already final. Every test stops the VPN afterwards
 * so that neither the core nor the service carries over.
 */
package com.core.x_tunnel.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import com.android.internal.net.VpnConfig
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.installApp
import device.ShadowTunVpnService
import device.ShadowVpnBuilder
import host.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class TunServiceTest {
    private val host = Host()

    private fun call(command: String, args: String = "{}") = JSONObject(host.call(command, args))

    /**
     * Stores the settings, writes a valid config and starts the VPN, then returns the status,
     * which by then reads connected or error.
     */
    private fun start(settings: String = "{}"): JSONObject {
        call("updateServiceSettings", settings)
        call("setConfig", """{"content":"mode: rule\n"}""")
        call("startVpn")
        return call("getVpnStatus")
    }

    /**
     * The Builder used by the most recent establish; this throws if no TUN has been established
     * yet.
     */
    private val builder: VpnService.Builder get() = ShadowVpnBuilder.lastBuilder!!
    /**
     * The Builder records its addresses, routes, DNS servers and app lists in this hidden field,
     * read here by reflection.
     */
    private val config: VpnConfig get() = ReflectionHelpers.getField(builder, "mConfig")

    /**
     * An address counts as routed when any route's prefix contains it.
     */
    private fun routed(address: String) =
        builder.routes().any { it.destination.contains(InetAddress.getByName(address)) }

    /**
     * Reads the text of notification 1, the foreground notification that monitorTraffic rewrites.
     */
    private fun notificationText(): String {
        val nm = host.activity.getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    }

    @After
    fun stop() {
        host.call("stopVpn")
    }

    @Test
    fun startBringsTheTunnelUpInTheForegroundAndStopSetsItBack() {
        val status = start("""{"tunStackMode":"system"}""")
        assertTrue(status.getBoolean("running"))
        assertEquals("connected", status.getString("status"))
        assertTrue(status.getLong("startTime") > 0)
        assertTrue(Core.isRunning())

        val service = host.tunService!!
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("x_tunnel_vpn", foreground.channelId)
        // VpnCompat starts the service in the foreground with id 1 and the system-exempted type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED, service.foregroundServiceType)
        // The text is still the initial one because monitorTraffic waits a full second before its
        // first update.
        assertEquals("Connecting...", notificationText())
        val channel = host.activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("x_tunnel_vpn")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertEquals(Notification.VISIBILITY_PUBLIC, channel.lockscreenVisibility)

        call("stopVpn")
        val stopped = call("getVpnStatus")
        assertFalse(stopped.getBoolean("running"))
        assertEquals("disconnected", stopped.getString("status"))
        assertEquals(0, stopped.getLong("startTime"))
        assertFalse(Core.isRunning())
        // The service stopped itself, so Host destroyed it and no longer holds an instance.
        assertNull(host.tunService)
    }

    @Test
    fun failuresAreReportedInTheStatus() {
        // No config has been written yet, so runTunnel's validateConfig fails on the default
        // config.yaml path and the error message names that file.
        call("startVpn")
        val noConfig = call("getVpnStatus")
        assertEquals("error", noConfig.getString("status"))
        assertFalse(noConfig.getBoolean("running"))
        assertTrue(noConfig.getString("lastError"), noConfig.getString("lastError").contains("config.yaml"))

        // The config is valid and the TUN gets built, but Core.startTun refuses the unknown stack,
        // so runTunnel's check fails with this message.
        val refused = start("""{"tunStackMode":"unknown"}""")
        assertEquals("error", refused.getString("status"))
        assertEquals("Core refused to start the TUN (stack unknown)", refused.getString("lastError"))
        assertFalse(Core.isRunning())
    }

    @Test
    fun consentRefusedStartsNothing() {
        host.dialogAnswer = Activity.RESULT_CANCELED
        // A refused consent means no service intent is sent, so Host never creates TunService.
        assertEquals("""{"success":false,"message":"VPN permission denied by user"}""", host.call("startVpn"))
        assertNull(host.tunService)
    }

    @Test
    fun toggleStartsAndStops() {
        call("setConfig", """{"content":"mode: rule\n"}""")
        // Each toggle flips the tunnel, which therefore reads running, stopped and running in
        // turn.
        for (running in listOf(true, false, true)) {
            call("toggleVpn")
            assertEquals(running, call("getVpnStatus").getBoolean("running"))
        }
    }

    @Test
    fun trafficWrittenIntoTheTunReachesTheStatusAndTheNotification() {
        start()
        // The bytes appended to the file that plays the TUN are read by the core as upload
        // traffic.
        ShadowVpnBuilder.tunDevice!!.appendBytes(ByteArray(1500))
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to 5 s until the total has arrived and the once-a-second monitor has
        // replaced "Connecting..." with the speeds.
        while ((call("getVpnStatus").getLong("totalUpload") < 1500 || notificationText() == "Connecting...") &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(1500, call("getVpnStatus").getLong("totalUpload"))
        assertTrue(notificationText(), notificationText().startsWith("↑ "))
    }

    @Test
    fun routesFollowBypassPrivateNetworkAndIpv6() {
        start("""{"allowIpv6":true}""")
        for (public in listOf("1.1.1.1", "100.128.0.1", "169.255.0.1", "172.32.0.1", "192.169.0.1", "223.5.5.5",
            "2001:db8::1", "172.19.0.2", "fdfe:dcba:9876::2")) {
            assertTrue(public, routed(public))
        }
        for (private in listOf("10.0.0.1", "100.64.0.1", "127.0.0.1", "169.254.1.1", "172.16.0.1", "192.168.1.1",
            "224.0.0.1", "fe80::1")) {
            assertFalse(private, routed(private))
        }
        assertEquals(listOf("172.19.0.2", "fdfe:dcba:9876::2").map(InetAddress::getByName),
            config.dnsServers.map(InetAddress::getByName))

        call("stopVpn")
        start("""{"bypassPrivateNetwork":false,"allowIpv6":false}""")
        // With bypass off and IPv6 off, a single IPv4 default route remains and only the IPv4 DNS
        // server is kept.
        assertEquals(listOf("0.0.0.0/0"), builder.routes().map { it.destination.toString() })
        assertEquals(listOf("172.19.0.2"), config.dnsServers)
    }

    @Test
    fun accessControlAllowsOrDeniesTheSelectedApps() {
        installApp("com.example.browser")
        call("setAccessControlPackages", """{"packages":["com.example.browser","com.example.missing"]}""")
        start("""{"accessControlMode":"accept_selected"}""")
        // The package that is not installed is dropped because the Builder's app check rejects it,
        // and the app itself is added to the allowed list.
        assertEquals(listOf("com.example.browser", "com.core.x_tunnel"), config.allowedApplications)

        call("stopVpn")
        call("setAccessControlPackages", """{"packages":["com.example.browser","com.core.x_tunnel","com.example.missing"]}""")
        start("""{"accessControlMode":"deny_selected"}""")
        // The app's own package and the missing package are both left out of the deny list, and no
        // allowed list is set.
        assertEquals(listOf("com.example.browser"), config.disallowedApplications)
        assertNull(config.allowedApplications)
    }

    @Test
    fun revokeStopsTheService() {
        start()
        host.tunService!!.onRevoke()
        // Revoking the VPN makes the service stop itself.
        assertTrue(shadowOf(host.tunService).isStoppedBySelf)
    }

    @Test
    fun networkCallbackKeepsTheTunnelOnTheCurrentNetwork() {
        start()
        val cm = host.activity.getSystemService(ConnectivityManager::class.java)
        // Exactly one network callback is registered while the tunnel runs.
        val callback = shadowOf(cm).networkCallbacks.single()
        val vpn = Shadow.extract<ShadowTunVpnService>(host.tunService)
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        assertArrayEquals(arrayOf(network), vpn.underlyingNetworks)
        callback.onLost(network)
        assertNull(vpn.underlyingNetworks)

        call("stopVpn")
        // Stopping unregisters the callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }
}
