package org.renlebex.example

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.renlebex.truly_dialer.PhoneCalls
import org.renlebex.truly_dialer.PhoneInCallService
import org.renlebex.truly_dialer.TrulyDialerPlugin
import org.renlebex.truly_telephony.PhoneChannel
import org.renlebex.truly_telephony.TrulyTelephonyPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standins.CallLogProvider
import standins.ContactsProvider
import standins.SmsProvider

/**
 * Does the Flutter engine's part for the plugins, and no more, under Robolectric, which plays
 * Android: it attaches them to the engine stand-in and to an activity of the app, passes on new
 * intents and permission answers (every prompt is answered Allow), listens on both event channels
 * and sends method calls on the phone channel. The app is the default dialer, as a user sets it.
 */
class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    /** Every event so far, as (channel, event). */
    val events = mutableListOf<Pair<String, Any?>>()
    /** Every activity the app started. */
    val started = mutableListOf<Intent>()
    val screen: ActivityController<Activity>
    val activity: Activity
    val binding: ActivityPluginBinding
    val service: PhoneInCallService
    val telecom: Telecom
    private var answered = -1

    init {
        // A new process: no calls from an earlier run.
        PhoneCalls.calls.clear()
        PhoneCalls.hidden.clear()
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(SmsProvider::class.java, Telephony.Sms.CONTENT_URI.authority)
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage(app.packageName)
        // The app's screen, as its launcher entry.
        val main = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val plugins = listOf(TrulyTelephonyPlugin(), TrulyDialerPlugin())
        val engine = FlutterPlugin.FlutterPluginBinding(app, messenger)
        plugins.forEach { it.onAttachedToEngine(engine) }
        screen = Robolectric.buildActivity(Activity::class.java, TrulyTelephonyPlugin.launchIntent(app)).create()
        activity = screen.get()
        binding = ActivityPluginBinding(activity)
        plugins.forEach { (it as ActivityAware).onAttachedToActivity(binding) }
        screen.start().resume().visible()
        for (channel in listOf(TrulyDialerPlugin.EVENTS, TrulyTelephonyPlugin.EVENTS)) {
            messenger.streamHandlers[channel]?.onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) {
                    events.add(channel to event)
                    println("event $channel: $event")
                }
            })
        }
        service = Robolectric.buildService(PhoneInCallService::class.java).create().get()
        telecom = Telecom(app, service)
        settle()
    }

    /** Sends [method] on the phone channel and waits for its reply: the success value, or [NOT_IMPLEMENTED]. */
    fun invoke(method: String, arguments: Any? = null): Any? {
        var reply: Any? = NO_REPLY
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }
        }
        val handler = messenger.methodHandlers[PhoneChannel.CHANNEL]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
        val until = System.currentTimeMillis() + 10_000
        while (reply === NO_REPLY && System.currentTimeMillis() < until) {
            settle()
            Thread.sleep(5)
        }
        settle()
        return reply
    }

    /** Runs what is due on the main thread, answers a new permission prompt with Allow, and hands
     *  the app's screen the intents started for it. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val ask = shadowOf(activity).lastRequestedPermission
            val asked = ask != null && ask.requestCode != answered
            if (asked) {
                answered = ask!!.requestCode
                shadowOf(app).grantPermissions(*ask.requestedPermissions)
                val grants = IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
                binding.permissionListeners.toList().forEach {
                    it.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, grants)
                }
            }
            val intent = shadowOf(app).nextStartedActivity?.also { started.add(it) }
            if (intent?.component?.packageName == app.packageName) {
                binding.newIntentListeners.toList().forEach { it.onNewIntent(intent) }
            }
        } while (asked || intent != null)
    }

    /** One line of a script: `incoming NUMBER`, `outgoing NUMBER`, `missed ID`, or a method name
     *  with optional JSON arguments. Prints what happens. */
    fun line(line: String) {
        val words = line.trim().split(Regex("\\s+"), limit = 2)
        if (words[0].isEmpty() || words[0].startsWith("#")) return
        val rest = words.getOrElse(1) { "" }
        when (words[0]) {
            "incoming", "outgoing" -> println("${words[0]} $rest: telecom call ${telecom.add(rest, words[0] == "incoming")}")
            "missed" -> telecom.end(rest, DisconnectCause.MISSED)
            else -> println("${words[0]} -> ${invoke(words[0], if (rest.isEmpty()) null else json(org.json.JSONObject(rest)))}")
        }
        settle()
    }

    private fun json(value: Any?): Any? = when (value) {
        is org.json.JSONObject -> value.keys().asSequence().associateWith { json(value.get(it)) }
        is org.json.JSONArray -> (0 until value.length()).map { json(value.get(it)) }
        org.json.JSONObject.NULL -> null
        else -> value
    }

    companion object {
        val NOT_IMPLEMENTED = object {
            override fun toString() = "not implemented"
        }
        private val NO_REPLY = Any()
    }
}
