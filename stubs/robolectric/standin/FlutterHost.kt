// Stands in for the Flutter engine that loads a plug-in, for the tests and the example only: it
// registers the contacts provider stand-in, attaches the plug-in as the engine does and plays the
// Dart side, sending a method call on a channel and waiting for its reply on the main looper.
package standin

import android.app.Activity
import android.os.Looper
import android.provider.ContactsContract
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class FlutterHost(val plugin: FlutterPlugin, private val channel: String) {
    val context = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPlugin.FlutterPluginBinding(context, messenger)
    var activityBinding: ActivityPluginBinding? = null
        private set

    init {
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        plugin.onAttachedToEngine(binding)
    }

    /** Attaches [activity] to the plug-in, as the engine does when its activity starts. */
    fun attachActivity(activity: Activity): ActivityPluginBinding =
        ActivityPluginBinding(activity).also {
            activityBinding = it
            (plugin as ActivityAware).onAttachedToActivity(it)
        }

    fun detachActivity() {
        (plugin as ActivityAware).onDetachedFromActivity()
    }

    /** Sends [method] without waiting; the reply arrives once the main looper runs. */
    fun send(method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.send(channel, MethodCall(method, arguments), it) }

    /** Sends [method] and waits, up to ten seconds, for its reply. */
    fun call(method: String, arguments: Any? = null): Reply = send(method, arguments).also { await(it) }

    /**
     * Gives up with an IllegalStateException after ten seconds, whereas awaiting a method channel
     * call in Dart has no such limit.
     */
    fun await(reply: Reply) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!reply.answered) {
            check(System.currentTimeMillis() < deadline) { "no reply" }
            shadowOf(Looper.getMainLooper()).idle()
            if (!reply.answered) Thread.sleep(5)
        }
    }

    /** What the Dart side receives: a value, an error or notImplemented. */
    class Reply : MethodChannel.Result {
        @Volatile var answered = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Keeps only the message, while Dart's PlatformException also carries the errorCode
            // and errorDetails that this reply drops.
            error = errorMessage
            answered = true
        }

        override fun notImplemented() {
            notImplemented = true
            answered = true
        }

        override fun toString() = if (error != null) "error: $error" else if (notImplemented) "notImplemented" else "$value"
    }
}
