package com.core.x_tunnel.core

import C.TunInterfaceImpl
import android.content.Context
import android.os.Build
import android.util.Log
import e.UsedByNative
import p1.Traffic
import app.events.ProtectCallback
import app.events.ResolverCallback
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException

/**
 * Singleton for all native calls. Each public method checks isLoaded first, so when the library is
 * missing it returns a fallback value instead of throwing UnsatisfiedLinkError.
 */
@UsedByNative
object Core {
    private const val TAG = "Core"

    @Volatile
    private var isInitialized = false     // init() has been called

    @Volatile
    private var isRunning = false        // TUN is running

    @Volatile
    private var isLoaded = false   // Track if native libraries were loaded successfully

    /**
     * Runs once, on first access to Core. If loading fails, isLoaded stays false and every public
     * method returns its fallback value without calling native code.
     */
    init {
        try {
            // Load our wrapper library
            System.loadLibrary("core-jni")
            Log.i(TAG, "libcore-jni.so loaded successfully")

            isLoaded = true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(TAG, "Failed to load native libraries", e)
            // Library loading failed, running in stub mode
        }
    }

    /**
     * Parse an address string (host:port) into InetSocketAddress.
     */
    @Throws(MalformedURLException::class, UnknownHostException::class)
    fun parseInetSocketAddress(str: String): InetSocketAddress {
        // The scheme is added only so URL splits host and port. For example, "example.com:7890"
        // gives host "example.com" and port 7890. With no port, url.port is -1 and
        // InetSocketAddress throws IllegalArgumentException. An IPv6 host needs brackets, as in
        // "[::1]:53".
        val url = URL("https://$str")
        // getByName may do a DNS lookup, so this call can block.
        val ip: InetAddress = InetAddress.getByName(url.host)
        return InetSocketAddress(ip, url.port)
    }

    /**
     * Force garbage collection in the Core.
     */
    fun forceGC() {
        if (!isLoaded) return
        nativeForceGc()
    }

    /**
     * Get current traffic stats from core.
     */
    fun getTrafficNow(): Traffic {
        if (!isLoaded) return Traffic(0, 0)
        // Elements 0 and 1 become the two Traffic fields, so the native array needs at least two
        // entries.
        val arr = nativeQueryNow()
        return Traffic(arr[0], arr[1])
    }

    /**
     * Get cumulative traffic stats from core.
     */
    fun getTrafficTotal(): Traffic {
        if (!isLoaded) return Traffic(0, 0)
        val arr = nativeQueryTotal()
        return Traffic(arr[0], arr[1])
    }

    /**
     * Get tunnel mode.
     *
     * @return the tunnel mode reported by the core, or "unknown"
     */
    fun getTunnelMode(): String {
        if (!isLoaded) return "unknown"
        // A null from native also maps to "unknown".
        return nativeQueryTunnelMode() ?: "unknown"
    }

    fun init(context: Context) {
        if (!isLoaded) {
            Log.e(TAG, "libcore.so not loaded")
            return
        }

        // A repeat call only logs. shutdown() clears the flag so init can run again.
        if (isInitialized) {
            Log.w(TAG, "Core already initialized")
            return
        }

        // Setup working directory
        val dir = File(context.filesDir, "mihomo")
        if (!dir.exists()) {
            dir.mkdirs()
        }

        // versionName can be null and the lookup can throw. Both cases end as "unknown".
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "unknown"
        } ?: "unknown"

        // The platform API level, passed as the sdk argument.
        val sdk = Build.VERSION.SDK_INT
        val homePath = dir.absolutePath

        Log.i(TAG, "Initializing core: home=$homePath, version=$version, sdk=$sdk")
        nativeCoreInit(homePath, version, sdk)
        // Set only after nativeCoreInit returns. If that call throws, the flag stays false.
        isInitialized = true
    }

    /**
     * Check if core is initialized.
     */
    fun isInitialized(): Boolean = isInitialized

    fun isLoaded(): Boolean = isLoaded

    /**
     * Check if TUN is running.
     */
    fun isRunning(): Boolean = isRunning

    /**
     * Shutdown the core completely.
     * Call this when the app is closing.
     */
    fun shutdown() {
        if (!isLoaded) return

        Log.i(TAG, "Shutting down...")
        nativeShutdown()
        isRunning = false
        isInitialized = false
    }

    /**
     * Start the TUN device and tunnel.
     *
     * @param fd File descriptor of the TUN device
     * @param protect protect callback
     * @param resolverProcess resolver callback
     * @param stack Network stack (default "gvisor")
     * @param gateway Gateway address in CIDR format (e.g., "172.19.0.1/30")
     * @param dns DNS server address
     * @return true if started successfully
     */
    fun startTun(
        fd: Int,
        protect: ProtectCallback,
        resolverProcess: ResolverCallback,
        stack: String = "gvisor",
        gateway: String = "172.19.0.1/30",
        dns: String = "172.19.0.2"
    ): Boolean {
        if (!isLoaded) {
            Log.e(TAG, "libcore.so not loaded")
            return false
        }

        Log.i(TAG, "Starting TUN: fd=$fd, stack=$stack, gateway=$gateway, dns=$dns")
        val tun = TunInterfaceImpl(20, protect, resolverProcess)
        val result = nativeStartTun(fd, tun, stack, gateway, dns)

        // Only 0 means success. Any other value is a failure code that is logged, and isRunning is
        // left unchanged.
        return if (result == 0) {
            isRunning = true
            Log.i(TAG, "TUN started")
            true
        } else {
            Log.e(TAG, "Failed to start TUN: $result")
            false
        }
    }

    /**
     * Stop the TUN device (keeps core running).
     */
    fun stop() {
        // No-op unless a TUN start succeeded, so nativeStopTun runs at most once per start.
        if (!isLoaded || !isRunning) return

        Log.i(TAG, "Stopping TUN...")
        nativeStopTun()
        // isInitialized stays set, so the core keeps running and startTun can be called again
        // without init.
        isRunning = false

        Log.i(TAG, "TUN stopped")
    }

    /**
     * Suspend or resume the core.
     */
    fun `suspend`(paused: Boolean) {
        if (!isLoaded) return
        nativeSuspend(paused)
    }

    /**
     * Validate a configuration file.
     *
     * @param path Path to config file
     * @return the validation result, or an error message if the library is not loaded
     */
    fun validateConfig(path: String): String {
        if (!isLoaded) return "libcore.so not loaded"
        return nativeValidateConfig(path)
    }

    // ====================
    // Native method declarations
    // ====================

    /**
     * Initialize core with paths and version info.
     */
    private external fun nativeCoreInit(homeDir: String, version: String, sdk: Int)

    /**
     * Shutdown the core.
     */
    private external fun nativeShutdown()

    /**
     * Force garbage collection.
     */
    private external fun nativeForceGc()

    /**
     * Query total traffic counters.
     */
    private external fun nativeQueryTotal(): LongArray

    /**
     * Query current traffic rates.
     */
    private external fun nativeQueryNow(): LongArray

    /**
     * Reset traffic counters.
     */
    private external fun nativeReset()

    /**
     * Start TUN device.
     */
    private external fun nativeStartTun(
        fd: Int,
        tun: TunInterface,
        stack: String,
        gateway: String,
        dns: String
    ): Int

    /**
     * Stop TUN device.
     */
    private external fun nativeStopTun()

    /**
     * Suspend or resume core.
     */
    private external fun nativeSuspend(suspended: Boolean)

    /**
     * Validate config file.
     */
    private external fun nativeValidateConfig(path: String): String

    /**
     * Get current tunnel mode.
     */
    private external fun nativeQueryTunnelMode(): String?
}
