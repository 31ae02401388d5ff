package app.events;

/**
 * Protects a socket from the tunnel, so that its traffic does not loop back into the TUN.
 */
public interface ProtectCallback
{
    /**
     * @return true when the socket fd was protected
     */
    boolean protect(int fd);
}
