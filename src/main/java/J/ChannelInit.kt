package J

/**
 * Called before the notification channel is created. It has nothing to do.
 */
object ChannelInit {
    fun ensure() {}
}
