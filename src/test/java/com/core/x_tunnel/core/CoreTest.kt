/*
 * Exercises Core directly, using temp files as TUN devices: bytes appended to such a file are read
 * by the core as packets that apps upload. Each test shuts the core down afterwards, so state such
 * as traffic counts or a running TUN does not leak into the next one.
 */
package com.core.x_tunnel.core

import C.TunInterfaceImpl
import android.os.ParcelFileDescriptor
import app.events.ProtectCallback
import app.events.ResolverCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import p1.Traffic
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Accepts every socket and never names an owner, because these tests only count traffic.
     */
    private val protect = ProtectCallback { true }
    private val resolver = ResolverCallback { _, _, _ -> "" }

    /**
     * detachFd hands the open fd over, and from then on the core owns it and closes it.
     */
    private fun openTun(file: File) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).detachFd()

    /**
     * The core reads the TUN on its own schedule, so this polls every 20 ms for up to 5 s. At the
     * deadline it returns without failing and leaves the following assertion to report the miss.
     */
    private fun awaitTotalUpload(bytes: Long) {
        val deadline = System.currentTimeMillis() + 5000
        while (Core.getTrafficTotal().upload < bytes && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    @After
    fun shutdown() {
        Core.shutdown()
    }

    @Test
    fun initValidatesConfigsAndReadsTheTunnelModeUntilShutdown() {
        // Calling shutdown and then init checks that the core can be re-initialised after a
        // shutdown.
        assertTrue(Core.isLoaded())
        Core.shutdown()
        Core.init(context)
        assertTrue(Core.isInitialized())
        val config = File(context.filesDir, "mihomo/config.yaml")
        config.writeText("port: 7890\nmode: global\n")
        // An empty string means the config is valid, and validating it also makes its mode, here
        // global, the tunnel mode.
        assertEquals("", Core.validateConfig(config.path))
        assertEquals("global", Core.getTunnelMode())

        assertTrue(Core.validateConfig(File(config.parentFile, "missing.yaml").path).startsWith("cannot read"))
        config.writeText("")
        assertTrue(Core.validateConfig(config.path).endsWith("is empty"))

        Core.shutdown()
        assertFalse(Core.isInitialized())
        // After shutdown the core reports no mode at all.
        assertEquals("unknown", Core.getTunnelMode())
    }

    @Test
    fun startTunCountsThePacketsWrittenIntoTheTunUntilStopped() {
        val tun = File.createTempFile("tun", ".dev")
        assertTrue(Core.startTun(openTun(tun), protect, resolver))
        assertTrue(Core.isRunning())

        tun.appendBytes(ByteArray(1000))
        awaitTotalUpload(1000)
        assertEquals(Traffic(1000, 0), Core.getTrafficTotal())
        // getTrafficNow gives the bytes since its previous call and then restarts: 1000 the first
        // time, 0 right after.
        assertEquals(Traffic(1000, 0), Core.getTrafficNow())
        assertEquals(Traffic(0, 0), Core.getTrafficNow())

        // While suspended the core reads nothing, so the 500 bytes appended during the pause leave
        // the total at 1000.
        Core.suspend(true)
        Thread.sleep(50)
        tun.appendBytes(ByteArray(500))
        Thread.sleep(200)
        assertEquals(1000, Core.getTrafficTotal().upload)
        Core.suspend(false)
        // After resuming, the 500 bytes that waited in the file are read, bringing the total to
        // 1500.
        awaitTotalUpload(1500)
        assertEquals(1500, Core.getTrafficTotal().upload)

        Core.forceGC()
        Core.stop()
        assertFalse(Core.isRunning())
    }

    @Test
    fun startTunRefusesAnUnknownStackOrABadFd() {
        // An unknown stack name and an invalid fd are both refused, and neither leaves the core
        // running.
        assertFalse(Core.startTun(openTun(File.createTempFile("tun", ".dev")), protect, resolver, stack = "lwip"))
        assertFalse(Core.startTun(-1, protect, resolver))
        assertFalse(Core.isRunning())
    }

    @Test
    fun parseInetSocketAddress() {
        assertEquals(InetSocketAddress(InetAddress.getByName("10.0.0.2"), 7890), Core.parseInetSocketAddress("10.0.0.2:7890"))
        // An IPv6 host must be wrapped in brackets so that its colons are not taken for the port
        // separator.
        assertEquals(InetSocketAddress(InetAddress.getByName("::1"), 53), Core.parseInetSocketAddress("[::1]:53"))
        // Without a port the parse fails with IllegalArgumentException.
        assertTrue(runCatching { Core.parseInetSocketAddress("10.0.0.2") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun tunInterfaceHandsTheNativeCallsToTheCallbacks() {
        val protected = ArrayList<Int>()
        // The first argument, 20, is ignored. The resolver prints its parsed arguments, so the
        // string shows how "host:port" was split into address and port.
        val tun = TunInterfaceImpl(20, { fd -> protected.add(fd) }) { protocol, source, target ->
            "$protocol ${source.address.hostAddress} ${source.port} ${target.address.hostAddress} ${target.port}"
        }
        assertTrue(tun.protect(42))
        assertEquals(listOf(42), protected)
        assertEquals("6 10.0.0.2 1234 1.1.1.1 443", tun.resolveProcess(6, "10.0.0.2:1234", "1.1.1.1:443"))
    }
}
