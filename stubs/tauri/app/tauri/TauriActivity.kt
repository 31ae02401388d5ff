// Stand-in for the Tauri runtime's Android library: the app's activity, which hands each
// activity result to the plug-in that asked for it.
package app.tauri

import android.app.Activity
import android.content.Intent

open class TauriActivity : Activity() {
    private val pending = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextRequestCode = 1

    internal fun expectResult(handler: (Int, Intent?) -> Unit): Int {
        val requestCode = nextRequestCode++
        pending[requestCode] = handler
        return requestCode
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pending.remove(requestCode)?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }
}
