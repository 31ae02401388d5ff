package C0

import android.content.Context
import android.content.SharedPreferences

/**
 * The VPN settings that VpnPlugin writes.
 */
class VpnConfig(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("x_tunnel_vpn_settings", Context.MODE_PRIVATE)
}
