/*
 * Drives VpnPlugin's commands through Host, which calls the @Command method, answers any dialog
 * the call opened and runs any service it started before returning the reply. Each test gets a
 * fresh Host and so a fresh activity and plugin. Replies are compared either as exact JSON
 * strings, so key order counts, or field by field after call parses them.
 */
package com.core.x_tunnel

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Installs an app as a user (or, with FLAG_SYSTEM, the system) would. */
fun installApp(packageName: String, flags: Int = 0) {
    // Registering the package in the shadow PackageManager makes it visible to getInstalledApps
    // and to ShadowVpnBuilder.verifyApp, which refuses packages it cannot find.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            this.flags = flags
            // getInstalledApps reports this label, so the expected JSON can be predicted from the
            // package name.
            nonLocalizedLabel = "Label of $packageName"
        }
    })
}

@RunWith(RobolectricTestRunner::class)
class VpnPluginTest {
    private val host = Host()

    private fun call(command: String, args: String = "{}") = JSONObject(host.call(command, args))

    @Test
    fun vpnConsentRefusedThenGiven() {
        assertFalse(call("checkVpnPermission").getBoolean("value"))
        // Host clears the VPN prepare result only when it answers a dialog OK, so a cancelled
        // dialog leaves consent missing.
        host.dialogAnswer = Activity.RESULT_CANCELED
        // "pending" is false because Host answered the dialog before call returned, and the reply
        // reflects that answer.
        assertEquals("""{"granted":false,"pending":false}""", host.call("requestVpnPermission"))
        assertFalse(call("checkVpnPermission").getBoolean("value"))
        host.dialogAnswer = Activity.RESULT_OK
        assertEquals("""{"granted":true,"pending":false}""", host.call("requestVpnPermission"))
        assertTrue(call("checkVpnPermission").getBoolean("value"))
    }

    @Test
    fun notificationPermissionAndSettingsScreen() {
        assertFalse(call("checkNotificationPermission").getBoolean("value"))
        // Notification permission starts out ungranted and only flips once the shadow application
        // grants it.
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(call("checkNotificationPermission").getBoolean("value"))

        assertTrue(call("openNotificationSettings").getBoolean("success"))
        val opened = shadowOf(host.activity).nextStartedActivity
        // The settings screen must be opened for this app, so its package travels in
        // EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(host.activity.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun batteryExemptionRefusedThenGranted() {
        assertFalse(call("checkBatteryOptimization").getBoolean("value"))
        // On a cancel Host leaves the PowerManager untouched, so the plugin re-checks the
        // exemption and reports it as still enabled.
        host.dialogAnswer = Activity.RESULT_CANCELED
        assertEquals("""{"success":false,"message":"Battery optimization still enabled"}""",
            host.call("requestBatteryOptimization"))
        // An OK answer makes Host mark the app as ignoring battery optimizations, which is what
        // the plugin's re-check then sees.
        host.dialogAnswer = Activity.RESULT_OK
        assertEquals("""{"success":true,"message":"Battery optimization disabled"}""",
            host.call("requestBatteryOptimization"))
        assertTrue(call("checkBatteryOptimization").getBoolean("value"))
    }

    @Test
    fun platformInfo() {
        val info = call("getPlatformInfo")
        assertEquals("android", info.getString("platformType"))
        assertEquals(35, info.getInt("sdkVersion"))
        assertFalse(info.getBoolean("isTv"))
    }

    @Test
    fun installedAppsLeaveOutSystemAppsAndThisApp() {
        // The browser is a plain user app and is the only one expected in the reply.
        installApp("com.example.browser")
        // FLAG_SYSTEM marks this one as a system app, and the app itself is not listed either, so
        // neither appears in the result.
        installApp("com.example.systemui", ApplicationInfo.FLAG_SYSTEM)
        assertEquals("""{"apps":[{"packageName":"com.example.browser","label":"Label of com.example.browser"}]}""",
            host.call("getInstalledApps"))
    }

    @Test
    fun accessControlIsStoredAndReadBack() {
        // With nothing stored yet, the mode defaults to accept_all and the package list to empty.
        assertEquals("""{"mode":"accept_all","packages":[]}""", host.call("getAccessControlSettings"))
        host.call("setAccessControlMode", """{"mode":"deny_selected"}""")
        // The package is sent twice but stored once, as the read-back at the next line shows.
        host.call("setAccessControlPackages", """{"packages":["a.b","a.b"]}""")
        assertEquals("""{"mode":"deny_selected","packages":["a.b"]}""", host.call("getAccessControlSettings"))
    }

    @Test
    fun serviceSettingsDefaultsAndPartialUpdate() {
        val defaults = """{"bypassPrivateNetwork":true,"accessControlMode":"accept_all","accessControlPackages":[],""" +
            """"dnsHijacking":false,"allowBypass":true,"allowIpv6":false,"tunStackMode":"gvisor",""" +
            """"dynamicNotification":true,"autoConnect":false}"""
        assertEquals(defaults, host.call("getServiceSettings"))
        // Only the two fields sent change, because every field of UpdateServiceSettingsArgs left
        // out of the JSON stays null and the other stored settings are kept.
        assertEquals("""{"success":true}""", host.call("updateServiceSettings", """{"allowIpv6":true,"tunStackMode":"system"}"""))
        // Replacing "gvisor" is safe here because that word appears only once in the defaults, as
        // tunStackMode.
        val updated = defaults.replace(""""allowIpv6":false""", """"allowIpv6":true""").replace("gvisor", "system")
        assertEquals(updated, host.call("getServiceSettings"))
    }

    @Test
    fun setConfigWritesTheFileAndRefusesABlankOne() {
        val file = File(call("setConfig", """{"content":"mode: rule\n"}""").getString("path"))
        // This is the same path runTunnel falls back to when it is given no config path.
        assertEquals(File(host.activity.filesDir, "mihomo/config.yaml"), file)
        assertEquals("mode: rule\n", file.readText())

        // Content made only of whitespace counts as empty.
        assertEquals("""{"success":false,"message":"Config content is empty"}""", host.call("setConfig", """{"content":" "}"""))
        // No content at all leaves SetConfigArgs.content at its default "", which is refused too.
        assertFalse(call("setConfig").getBoolean("success"))
        // A refused call leaves the earlier file as it was.
        assertEquals("mode: rule\n", file.readText())
    }
}
