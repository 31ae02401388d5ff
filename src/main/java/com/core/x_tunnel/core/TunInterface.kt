package com.core.x_tunnel.core

/**
 * What the native core calls back while the TUN runs.
 */
interface TunInterface {
    /**
     * Protect a socket fd from the tunnel. Returns true when done.
     */
    fun protect(fd: Int): Boolean

    /**
     * Find the package that owns a connection. [source] and [target] are "host:port" strings.
     * Returns an empty string when unknown.
     */
    fun resolveProcess(protocol: Int, source: String, target: String): String
}
