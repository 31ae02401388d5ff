package C

import app.events.ProtectCallback
import app.events.ResolverCallback
import com.core.x_tunnel.core.Core
import com.core.x_tunnel.core.TunInterface

/**
 * Hands the native core's calls on to the callbacks given to Core.startTun. The first argument is
 * not used.
 */
class TunInterfaceImpl(
    @Suppress("UNUSED_PARAMETER") tag: Int,
    private val protect: ProtectCallback,
    private val resolver: ResolverCallback
) : TunInterface {
    override fun protect(fd: Int): Boolean = protect.protect(fd)

    override fun resolveProcess(protocol: Int, source: String, target: String): String =
        resolver.resolve(protocol, Core.parseInetSocketAddress(source), Core.parseInetSocketAddress(target))
}
