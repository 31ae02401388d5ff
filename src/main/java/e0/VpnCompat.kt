package e0

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.net.VpnService

/**
 * Calls that need a newer API level than the minimum.
 */
object VpnCompat {
    /**
     * API 34+: a foreground service must name its type.
     */
    fun startForegroundCompat(service: Service, notification: Notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
    }

    /**
     * API 29+ builder options.
     */
    fun applyBuilderOptions(builder: VpnService.Builder) {
        builder.setMetered(false)
    }
}
