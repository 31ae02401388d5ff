// Stand-in for the TUN device, which can't be had here: a Robolectric shadow of VpnService.Builder
// (declared in robolectric.properties). The String overloads hand on to the real InetAddress ones,
// the app check asks the app's PackageManager, and establish() opens a file that plays the TUN:
// bytes written into it are the packets that apps send. The real Builder keeps what is added.
package device

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    /** An app that isn't installed is refused with NameNotFoundException, as on Android. */
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val device = File.createTempFile("tun", ".dev").apply { deleteOnExit() }
        lastBuilder = builder
        tunDevice = device
        return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        /** The Builder of the last TUN established, and the file that plays that TUN. */
        @JvmStatic var lastBuilder: VpnService.Builder? = null
        @JvmStatic var tunDevice: File? = null
    }
}
