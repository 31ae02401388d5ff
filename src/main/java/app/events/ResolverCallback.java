package app.events;

import java.net.InetSocketAddress;

/**
 * Finds the app that owns a connection.
 */
public interface ResolverCallback
{
    /**
     * @return the owning app's package name, or an empty string when unknown
     */
    String resolve(int protocol, InetSocketAddress source, InetSocketAddress target);
}
