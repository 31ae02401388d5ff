/*
 * Connects a Tauri frontend to Android VPN functions. Each command reads its arguments from the
 * Invoke and works against system services, the SharedPreferences file "x_tunnel_vpn_settings",
 * the config file at filesDir/mihomo/config.yaml, or the shared VpnState. Each call finishes by
 * resolving or rejecting that same Invoke. Starting the tunnel follows one path: startVpn asks
 * VpnService.prepare whether consent is needed. If it is, the system dialog's result is routed to
 * onVpnPermissionResult, which calls startVpnService; otherwise startVpnService runs at once,
 * writing the config and sending a START intent to TunService. Service, config and
 * notification-settings failures resolve with success false, while the settings setters and
 * getInstalledApps reject.
 */
package com.core.x_tunnel

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import com.core.x_tunnel.vpn.TunService
import org.json.JSONArray
import state.VpnState
import java.io.File

/**
 * Tauri Plugin for VPN Service Management
 */
@TauriPlugin
class VpnPlugin(val activity: Activity) : Plugin(activity) {

    companion object {
        private const val TAG = "VpnPlugin"

        // ActivityCallbacks
        private const val VPN_PERMISSION_RESULT = "onVpnPermissionResult"
        private const val BATTERY_OPTIMIZATION_RESULT = "onBatteryOptimizationResult"
        private const val REQUEST_VPN_PERMISSION_RESULT = "onRequestVpnPermissionResult"
    }

     // region ActivityCallbacks

    @ActivityCallback
    private fun onVpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        // Reached only after startVpn launched the system VPN consent dialog; the Invoke is still
        // pending until this method resolves it.
        Log.i(TAG, "VPN permission result: ${result.resultCode}")

        // RESULT_OK means the user accepted the dialog. The arguments are parsed again from the
        // same Invoke because startVpn does not keep its parsed copy.
        if (result.resultCode == Activity.RESULT_OK) {
            // Permission granted, start VPN
            val args = invoke.parseArgs(StartVpnArgs::class.java)
            startVpnService(invoke, args.configPath, args.nodeName, args.configContent)
        } else {
            // A refusal resolves normally with success false instead of rejecting, so the frontend
            // reads the same shape as a start failure.
            val ret = JSObject()
            ret.put("success", false)
            ret.put("message", "VPN permission denied by user")
            invoke.resolve(ret)
        }
    }

    /**
     * Answers requestVpnPermission once its dialog closes; "pending" is always false here because
     * the user has already decided.
     */
    @ActivityCallback
    private fun onRequestVpnPermissionResult(invoke: Invoke, result: ActivityResult) {
        val granted = result.resultCode == Activity.RESULT_OK
        val obj = JSObject()
        obj.put("granted", granted)
        obj.put("pending", false)
        invoke.resolve(obj)
    }

    /**
     * The resultCode is ignored and PowerManager is queried again, since the real exemption state,
     * not how the settings screen was closed, decides the reply.
     */
    @ActivityCallback
    private fun onBatteryOptimizationResult(invoke: Invoke, result: ActivityResult) {
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isDisabled = powerManager.isIgnoringBatteryOptimizations(activity.packageName)

        // isDisabled = true means battery optimization IS disabled (good)
        val ret = JSObject()
        ret.put("success", isDisabled)
        ret.put("message", if (isDisabled) "Battery optimization disabled" else "Battery optimization still enabled")
        invoke.resolve(ret)
    }

    // endregion

    @Command
    fun checkBatteryOptimization(invoke: Invoke) {
        // A "value" of true means the app is exempt from battery optimization, which is the
        // desired state.
        Log.d(TAG, "checkBatteryOptimization called")
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isBatteryOptimizationDisabled = powerManager.isIgnoringBatteryOptimizations(activity.packageName)

        // isBatteryOptimizationDisabled = true means it IS disabled.
        val ret = JSObject()
        ret.put("value", isBatteryOptimizationDisabled)
        invoke.resolve(ret)
    }

    @Command
    fun checkNotificationPermission(invoke: Invoke) {
        Log.d(TAG, "checkNotificationPermission called")
        // From Android 13, notifications need the POST_NOTIFICATIONS runtime permission. Older
        // versions have no such permission, so the app-level notifications switch is read instead.
        val isGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.areNotificationsEnabled()
        }

        val ret = JSObject()
        ret.put("value", isGranted)
        invoke.resolve(ret)
    }

    @Command
    fun checkVpnPermission(invoke: Invoke) {
        Log.d(TAG, "checkVpnPermission called")
        // VpnService.prepare returns null when this app already holds VPN consent, so a null
        // intent means granted.
        val intent = VpnService.prepare(activity)
        val granted = intent == null
        val ret = JSObject()
        ret.put("value", granted)
        invoke.resolve(ret)
    }

    /**
     * Shared by startVpn and onVpnPermissionResult once VPN consent is known to be held. The order
     * matters: record the node, write the config, then send the START intent so the service can
     * find the file when it starts. A success reply only means the start was requested, not that
     * the tunnel is up; any exception resolves with success false and its message.
     */
    fun startVpnService(invoke: Invoke, configPath: String?, nodeName: String?, configContent: String?) {
        try {
            // Request POST_NOTIFICATIONS runtime permission on Android 13+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val hasNotificationPermission = ActivityCompat.checkSelfPermission(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasNotificationPermission) {
                    Log.i(TAG, "Requesting POST_NOTIFICATIONS permission...")
                    // The request does not block and its result, under request code 1003, is not
                    // awaited here. The service is started whether or not the user grants it.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1003
                    )
                } else {
                    Log.i(TAG, "POST_NOTIFICATIONS permission already granted")
                }
            }

            // A null nodeName leaves whatever node VpnState already holds.
            nodeName?.let { VpnState.currentNode.set(it) }

            // Write the config to disk before starting the service
            if (configContent != null && !configContent.isBlank()) {
                // Writes to the same path that setConfig uses. Null or blank content skips the
                // write and keeps any existing file.
                val configDir = File(activity.filesDir, "mihomo")
                if (!configDir.exists()) configDir.mkdirs()
                val configFile = File(configDir, "config.yaml")
                configFile.writeText(configContent)
                Log.i(TAG, "Config written before VPN start: ${configFile.absolutePath}")
            }

            val intent = Intent(activity, TunService::class.java)
            intent.action = "com.core.x_tunnel.action.START"
            // The config_path extra is added only when a path was passed; otherwise the intent
            // carries no path.
            configPath?.let {
                intent.putExtra("config_path", it)
            }

            // From API 26, startForegroundService is used for a service that runs as a foreground
            // service. The service must then call startForeground within the system's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent)
            } else {
                activity.startService(intent)
            }

            val ret = JSObject()
            ret.put("success", true)
            ret.put("message", "VPN service starting")
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start VPN service", e)
            val ret = JSObject()
            ret.put("success", false)
            ret.put("message", e.message ?: "Unknown error")
            invoke.resolve(ret)
        }
    }


    @Command
    fun getAccessControlSettings(invoke: Invoke) {
        Log.d(TAG, "getAccessControlSettings called")
        val prefs = activity.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
        val ret = JSObject()
        // An unset mode reads as "accept_all"; the elvis operator also covers the nullable return
        // type of getString.
        ret.put("mode", prefs.getString("access_control_mode", "accept_all") ?: "accept_all")
        val defaultSet = emptySet<String>()
        // The stored package set becomes a JSON array, and its order follows the set's iteration
        // order, not the order in which packages were saved.
        val packagesSet = prefs.getStringSet("access_control_packages", defaultSet) ?: defaultSet
        ret.put("packages", JSONArray(packagesSet.toList()))
        invoke.resolve(ret)
    }

    @Command
    fun getInstalledApps(invoke: Invoke) {
        Log.i(TAG, "getInstalledApps called")
        try {
            val pm = activity.packageManager
            // Apps carrying FLAG_SYSTEM are removed, which includes updated system apps, and this
            // app itself is removed. Each remaining app becomes a {packageName, label} object.
            val apps = pm.getInstalledApplications(PackageManager.GET_META_DATA).filter { app ->
                // Filter out system apps and our own app
                (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
                app.packageName != activity.packageName
            }.map { app ->
                val jsonObj = JSObject()
                jsonObj.put("packageName", app.packageName)
                jsonObj.put("label", pm.getApplicationLabel(app).toString())
                jsonObj
            }

            val ret = JSObject()
            ret.put("apps", JSONArray(apps))
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get installed apps", e)
            invoke.reject("Failed to get installed apps: ${e.message}")
        }
    }

    @Command
    fun getPlatformInfo(invoke: Invoke) {
        Log.d(TAG, "getPlatformInfo called")
        val pm = activity.packageManager
        // A smallest width of at least 600dp counts as a tablet: a 411dp phone gives false and a
        // 800dp tablet gives true.
        val isTablet = activity.resources.configuration.smallestScreenWidthDp >= 600
        // The leanback feature is the marker used to treat the device as a TV.
        val isTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        
        val ret = JSObject()
        ret.put("platformType", "android")
        ret.put("osName", "Android")
        ret.put("osVersion", Build.VERSION.RELEASE)
        ret.put("sdkVersion", Build.VERSION.SDK_INT)
        ret.put("isTablet", isTablet)
        ret.put("isTv", isTv)
        invoke.resolve(ret)
    }

    @Command
    fun getServiceSettings(invoke: Invoke) {
        Log.d(TAG, "getServiceSettings called")
        val prefs = activity.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)

        val defaultAccessControlPackages = emptySet<String>()

        // The defaults here must match those used in getAccessControlSettings for the shared keys,
        // or the two commands would report different values for an unset preference.
        val settingsMap: Map<String, Any?> = mapOf(
            "bypassPrivateNetwork" to prefs.getBoolean("bypass_private_network", true),
            "accessControlMode" to (prefs.getString("access_control_mode", "accept_all") ?: "accept_all"),
            "accessControlPackages" to (prefs.getStringSet("access_control_packages", defaultAccessControlPackages) ?: defaultAccessControlPackages).toList(),
            "dnsHijacking" to prefs.getBoolean("dns_hijacking", false),
            "allowBypass" to prefs.getBoolean("allow_bypass", true),
            "allowIpv6" to prefs.getBoolean("allow_ipv6", false),
            "tunStackMode" to (prefs.getString("tun_stack_mode", "gvisor") ?: "gvisor"),
            "dynamicNotification" to prefs.getBoolean("dynamic_notification", true),
            "autoConnect" to prefs.getBoolean("auto_connect", false)
        )

        val obj = JSObject()
        // Every value in this map is a Boolean, String or List. A List is wrapped in JSONArray so
        // the frontend gets an array rather than a string.
        for ((k, v) in settingsMap) {
            when (v) {
                is Boolean -> obj.put(k, v)
                is String -> obj.put(k, v)
                is List<*> -> obj.put(k, JSONArray(v))
                else -> obj.put(k, v?.toString())
            }
        }
        invoke.resolve(obj)
    }

    @Command
    fun getVpnStatus(invoke: Invoke) {
        Log.d(TAG, "getVpnStatus called")
        val status = JSObject()
        // Each field is read separately, so the reply is not one consistent snapshot: counters can
        // change between reads while the tunnel is running.
        status.put("running", VpnState.running.get())
        status.put("status", VpnState.status.get())
        status.put("uploadSpeed", VpnState.uploadSpeed.get())
        status.put("downloadSpeed", VpnState.downloadSpeed.get())
        status.put("totalUpload", VpnState.totalUpload.get())
        status.put("totalDownload", VpnState.totalDownload.get())
        status.put("currentNode", VpnState.currentNode.get())
        status.put("lastError", VpnState.lastError.get())
        status.put("startTime", VpnState.startTime.get())
        invoke.resolve(status)
    }

    @Command
    fun openNotificationSettings(invoke: Invoke) {
        Log.i(TAG, "openNotificationSettings called")
        try {
            val intent = Intent()
            // From API 26, the public settings action and the package extra are used. Older
            // versions use the literal action with "app_package" and "app_uid" extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            } else {
                intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                intent.putExtra("app_package", activity.packageName)
                intent.putExtra("app_uid", activity.applicationInfo.uid)
            }
            activity.startActivity(intent)
            
            val ret = JSObject()
            ret.put("success", true)
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open notification settings", e)
            val ret = JSObject()
            ret.put("success", false)
            // The message may be null when the exception carries none.
            ret.put("message", e.message)
            invoke.resolve(ret)
        }
    }

    @Command
    fun requestBatteryOptimization(invoke: Invoke) {
        Log.i(TAG, "requestBatteryOptimization called")
        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isBatteryOptimizationDisabled = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        // The exemption dialog is launched only when the app is not yet exempt; otherwise the
        // method replies at once with success true.
        if (!isBatteryOptimizationDisabled) {
            try {
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    data = Uri.parse("package:${activity.packageName}")
                }
                // The early return leaves the Invoke for onBatteryOptimizationResult to resolve.
                // If the launch throws, control falls through to the success reply below.
                startActivityForResult(invoke, intent, BATTERY_OPTIMIZATION_RESULT)
                return
            } catch (e: Exception) {
                Log.e(TAG, "Failed to request battery optimization", e)
            }
        }
        val ret = JSObject()
        ret.put("success", true)
        ret.put("message", "Battery optimization already disabled or not supported")
        invoke.resolve(ret)
    }

    @Command
    fun requestVpnPermission(invoke: Invoke) {
        Log.i(TAG, "requestVpnPermission called")
        val intent = VpnService.prepare(activity)
        // A non-null intent means consent is still missing, and the reply comes from
        // onRequestVpnPermissionResult after the dialog closes.
        if (intent != null) {
            startActivityForResult(invoke, intent, REQUEST_VPN_PERMISSION_RESULT)
        } else {
            val ret = JSObject()
            ret.put("granted", true)
            ret.put("pending", false)
            invoke.resolve(ret)
        }
    }

    @Command
    fun setAccessControlMode(invoke: Invoke) {
        Log.i(TAG, "setAccessControlMode called")
        try {
            val args = invoke.parseArgs(SetAccessControlModeArgs::class.java)
            val prefs = activity.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
            // The mode string is stored as given, without checking it, and apply() commits it
            // asynchronously.
            prefs.edit().putString("access_control_mode", args.mode).apply()

            val ret = JSObject()
            ret.put("success", true)
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set access control mode", e)
            invoke.reject("Failed to set access control mode: ${e.message}")
        }
    }

    @Command
    fun setAccessControlPackages(invoke: Invoke) {
        Log.i(TAG, "setAccessControlPackages called")
        try {
            val args = invoke.parseArgs(SetAccessControlPackagesArgs::class.java)
            val prefs = activity.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
            // Converting the list to a set collapses duplicates: ["a","a","b"] is stored as
            // {"a","b"}.
            prefs.edit().putStringSet("access_control_packages", args.packages.toSet()).apply()

            val ret = JSObject()
            ret.put("success", true)
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set access control packages", e)
            invoke.reject("Failed to set access control packages: ${e.message}")
        }
    }

    @Command
    fun setConfig(invoke: Invoke) {
        Log.i(TAG, "setConfig called")
        try {
            val args = invoke.parseArgs(SetConfigArgs::class.java)
            // A blank payload is turned into an exception so that it takes the catch path and
            // resolves with success false and "Config content is empty".
            if (args.content.isBlank()) {
                throw Exception("Config content is empty")
            }

            // The result of mkdirs is not checked. If the directory cannot be created, writeText
            // throws and the catch below reports it.
            val configDir = File(activity.filesDir, "mihomo")
            if (!configDir.exists()) {
                configDir.mkdirs()
            }

            val configFile = File(configDir, "config.yaml")
            configFile.writeText(args.content)
            Log.i(TAG, "Config written to: ${configFile.absolutePath}, size: ${args.content.length}")

            val ret = JSObject()
            ret.put("success", true)
            ret.put("path", configFile.absolutePath)
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set config", e)
            val ret = JSObject()
            ret.put("success", false)
            ret.put("message", e.message ?: "Unknown error")
            invoke.resolve(ret)
        }
    }

    @Command
    fun startVpn(invoke: Invoke) {
        Log.i(TAG, "startVpn called")
        // Parsed here for the direct start path only; the consent path parses the same Invoke
        // again in onVpnPermissionResult.
        val args = invoke.parseArgs(StartVpnArgs::class.java)
        val intent = VpnService.prepare(activity)
        if (intent != null) {
            Log.i(TAG, "VPN permission needed, requesting...")
            startActivityForResult(invoke, intent, VPN_PERMISSION_RESULT)
        } else {
            startVpnService(invoke, args.configPath, args.nodeName, args.configContent)
        }
    }

    @Command
    fun stopVpn(invoke: Invoke) {
        Log.i(TAG, "stopVpn called")
        try {
            // Stopping reuses startService with the STOP action, so TunService decides how to shut
            // down. The reply only confirms that the intent was sent.
            val intent = Intent(activity, TunService::class.java).apply {
                action = "com.core.x_tunnel.action.STOP"
            }
            activity.startService(intent)

            val ret = JSObject()
            ret.put("success", true)
            ret.put("message", "VPN service stopping")
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop VPN service", e)
            val ret = JSObject()
            ret.put("success", false)
            ret.put("message", e.message ?: "Unknown error")
            invoke.resolve(ret)
        }
    }

    @Command
    fun toggleVpn(invoke: Invoke) {
        Log.i(TAG, "toggleVpn called, current running: ${VpnState.running.get()}")
        // The branch depends on VpnState.running. The same Invoke is passed along, so the reply
        // has the shape of whichever command runs.
        if (VpnState.running.get()) {
            stopVpn(invoke)
        } else {
            startVpn(invoke)
        }
    }

    @Command
    fun updateServiceSettings(invoke: Invoke) {
        Log.i(TAG, "updateServiceSettings called")
        try {
            val args = invoke.parseArgs(UpdateServiceSettingsArgs::class.java)
            val prefs = activity.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)

            // Each argument left null leaves its preference unchanged. Each non-null one is
            // written in its own edit().apply(). For example, sending only allowIpv6 = true writes
            // allow_ipv6 and touches nothing else.
            args.bypassPrivateNetwork?.let {
                prefs.edit().putBoolean("bypass_private_network", it).apply()
            }
            args.accessControlMode?.let {
                prefs.edit().putString("access_control_mode", it).apply()
            }
            args.accessControlPackages?.let {
                prefs.edit().putStringSet("access_control_packages", it.toSet()).apply()
            }
            args.dnsHijacking?.let {
                prefs.edit().putBoolean("dns_hijacking", it).apply()
            }
            args.allowBypass?.let {
                prefs.edit().putBoolean("allow_bypass", it).apply()
            }
            args.allowIpv6?.let {
                prefs.edit().putBoolean("allow_ipv6", it).apply()
            }
            args.tunStackMode?.let {
                prefs.edit().putString("tun_stack_mode", it).apply()
            }
            args.dynamicNotification?.let {
                prefs.edit().putBoolean("dynamic_notification", it).apply()
            }
            args.autoConnect?.let {
                prefs.edit().putBoolean("auto_connect", it).apply()
            }

            val ret = JSObject()
            ret.put("success", true)
            invoke.resolve(ret)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update service settings", e)
            invoke.reject("Failed to update service settings: ${e.message}")
        }
    }
}
