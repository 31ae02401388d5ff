// Stand-in for the Tauri runtime's Android library: a plug-in's base class. An activity started
// for a result answers through the plug-in's @ActivityCallback method of the given name.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import app.tauri.TauriActivity
import app.tauri.annotation.ActivityCallback

abstract class Plugin(private val activity: Activity) {
    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val callback = javaClass.declaredMethods.single {
            it.name == callbackName && it.isAnnotationPresent(ActivityCallback::class.java)
        }
        callback.isAccessible = true
        val requestCode = (activity as TauriActivity).expectResult { resultCode, data ->
            callback.invoke(this, invoke, ActivityResult(resultCode, data))
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
