// Stand-in for Android's VPN manager, which Robolectric leaves out: a shadow of VpnService that
// keeps the networks the service names as the tunnel's underlying networks.
package device

import android.net.Network
import android.net.VpnService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    var underlyingNetworks: Array<Network>? = null
        private set

    @Implementation
    fun setUnderlyingNetworks(networks: Array<Network>?): Boolean {
        underlyingNetworks = networks
        return true
    }
}
