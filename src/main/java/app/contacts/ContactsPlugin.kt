/*
 * Wires the contacts channel when the engine attaches: one single-thread executor is built and
 * shared by every handler, and a MapDispatchHandler routes each method name to its handler. The
 * insert and picker handlers are also kept in fields, because they are the only handlers given the
 * activity binding, which the activity callbacks pass in and clear. Engine detach unhooks the
 * channel and shuts the executor down, so the next attach builds every handler anew.
 */
package app.contacts

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// The plug-in's start: the engine attaches it, and it answers the method calls on the "contacts"
// channel, each through its handler on one executor.
class ContactsPlugin : FlutterPlugin, ActivityAware {

  private var channel: MethodChannel? = null
  private var executor: ExecutorService? = null
  private var insertHandler: ContactInsertHandler? = null
  private var pickerHandler: ContactPickerHandler? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val context = binding.applicationContext
    // Any work the handlers submit to this executor runs one task at a time, in submission order.
    val executor = Executors.newSingleThreadExecutor().also { this.executor = it }
    // These two go in fields as well as the map, so the activity callbacks can reach them later.
    val insert = ContactInsertHandler(context, executor).also { insertHandler = it }
    val picker = ContactPickerHandler(context, executor).also { pickerHandler = it }
    val dispatcher =
        object : MapDispatchHandler() {
          override val handlers =
              mapOf(
                  "getContacts" to ContactsQueryHandler(context, executor),
                  "getContact" to ContactGetHandler(context, executor),
                  "getProfile" to ContactProfileHandler(context, executor),
                  "getContactData" to ContactDataHandler(context, executor),
                  "createContact" to ContactCreateHandler(context, executor),
                  "createContacts" to ContactBatchHandler(context, executor),
                  "updateContact" to ContactUpdater(context, executor),
                  "updateContacts" to ContactBatchUpdater(context, executor),
                  "deleteContact" to ContactDeleteHandler(context, executor),
                  "deleteContacts" to ContactBatchDeleteHandler(context, executor),
                  "openInsert" to insert,
                  "showPicker" to picker,
              )
        }
    // The dispatcher is registered last, after every handler exists, so no call can reach a
    // half-built map.
    channel = MethodChannel(binding.binaryMessenger, "contacts").apply { setMethodCallHandler(dispatcher) }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Calls stop reaching the dispatcher before the executor is shut down below.
    channel?.setMethodCallHandler(null)
    channel = null
    // shutdown lets tasks already queued finish but accepts no new ones.
    executor?.shutdown()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    insertHandler?.setActivityBinding(binding)
    pickerHandler?.setActivityBinding(binding)
  }

  /**
   * A configuration change is handled as a full detach and reattach, so the handlers hold no
   * binding in between.
   */
  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
      onAttachedToActivity(binding)

  override fun onDetachedFromActivity() {
    insertHandler?.setActivityBinding(null)
    pickerHandler?.setActivityBinding(null)
  }
}
