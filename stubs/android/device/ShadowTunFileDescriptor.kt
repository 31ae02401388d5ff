// Stand-in for the TUN device: Robolectric's ParcelFileDescriptor cannot detach its fd.
// detachFd() here gives the real fd of the open file and keeps that file open for whoever took
// the fd (the native core closes it); close() then leaves it alone.
package device

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

@Implements(ParcelFileDescriptor::class)
class ShadowTunFileDescriptor : ShadowParcelFileDescriptor() {
    private var detached = false

    @Implementation
    fun detachFd(): Int {
        detached = true
        synchronized(handedOver) { handedOver.add(this) }
        return getFd()
    }

    @Implementation
    override fun close() {
        if (!detached) super.close()
    }

    private companion object {
        /** Held so that the garbage collector never closes a file whose fd was handed on. */
        val handedOver = ArrayList<ShadowTunFileDescriptor>()
    }
}
