package p1

/**
 * Upload and download byte counts reported by the core.
 */
data class Traffic(val upload: Long, val download: Long)
