/*
 * Finds or builds the notification channel for the tunnel's foreground notification. findChannel
 * returns null when no channel with this id exists yet, and then newChannel, configureChannel and
 * finishChannelSetup fill in a fresh one.
 */
package k0

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * The foreground notification's channel, "x_tunnel_vpn".
 */
object NotificationHelper {
    private const val CHANNEL_ID = "x_tunnel_vpn"

    fun findChannel(nm: NotificationManager): NotificationChannel? = nm.getNotificationChannel(CHANNEL_ID)

    fun newChannel(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, "VPN service", NotificationManager.IMPORTANCE_LOW)

    /** A quiet channel: no badge, vibration or sound. */
    fun configureChannel(channel: NotificationChannel) {
        channel.setShowBadge(false)
        channel.enableVibration(false)
        channel.setSound(null, null)
    }

    fun finishChannelSetup(channel: NotificationChannel) {
        // Public visibility lets the lock screen show the full text, which monitorTraffic rewrites
        // with the speeds.
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
