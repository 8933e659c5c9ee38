// Stand-in for the Flutter engine's ActivityPluginBinding: the attached activity, and the activity results
// that the host delivers to the listeners, the first that handles one ending the delivery.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.CopyOnWriteArrayList

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = CopyOnWriteArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners += listener
    }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners -= listener
    }

    /**
     * Stops at the first listener that returns true; Flutter's engine passes the result to every
     * listener.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
