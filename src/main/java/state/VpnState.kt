package state

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * The tunnel's state, shared by VpnPlugin (which reads it) and TunService (which sets it).
 */
object VpnState {
    val running = AtomicBoolean(false)

    /** "disconnected", "connecting", "connected" or "error". */
    val status = AtomicReference("disconnected")

    /** Bytes a second. */
    val uploadSpeed = AtomicLong(0)
    val downloadSpeed = AtomicLong(0)

    /** Bytes since the tunnel started. */
    val totalUpload = AtomicLong(0)
    val totalDownload = AtomicLong(0)

    val currentNode = AtomicReference<String?>(null)
    val lastError = AtomicReference<String?>(null)

    /** Epoch milliseconds of the start, 0 when not running. */
    val startTime = AtomicLong(0)
}
