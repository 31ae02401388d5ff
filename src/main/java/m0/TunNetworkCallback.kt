package m0

import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService

/**
 * Keeps the VPN on the current network: the network that becomes available is the tunnel's
 * underlying network, and a lost one is cleared so the system picks the default.
 */
class TunNetworkCallback(private val service: VpnService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        service.setUnderlyingNetworks(arrayOf(network))
    }

    override fun onLost(network: Network) {
        service.setUnderlyingNetworks(null)
    }
}
