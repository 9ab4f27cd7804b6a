package org.renlebex.example

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.TelecomManager
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.renlebex.truly_dialer.PhoneCalls
import org.renlebex.truly_dialer.PhoneInCallService
import org.renlebex.truly_dialer.TrulyDialerPlugin
import org.renlebex.truly_telephony.PhoneChannel
import org.renlebex.truly_telephony.TrulyTelephonyPlugin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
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

/**
 * Stand-in for the system's Telecom, which Robolectric does not run: it hands the in-call service
 * its calls through the service's binder, moves a call's state when the app asks (answer, reject,
 * hang up, hold, unhold, mute, audio route) as Telecom would, and writes the call-log row of each
 * call that ends.
 */
class Telecom(private val context: Context, service: InCallService) : InvocationHandler {
    private class Line(val number: String, val incoming: Boolean, var state: Int) {
        val at = System.currentTimeMillis()
        var connectedAt = 0L
    }

    private val lines = LinkedHashMap<String, Line>()
    /** What was asked of Telecom, as method names and arguments. */
    val asked = mutableListOf<String>()
    private val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
    private val routes = CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER
    private var audio = CallAudioState(false, CallAudioState.ROUTE_EARPIECE, routes)

    init {
        // Robolectric's own Phone would keep this adapter out.
        ReflectionHelpers.setField(service, "mPhone", null)
        binder.setInCallAdapter(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java), this) as IInCallAdapter
        )
        binder.onCallAudioStateChanged(audio)
    }

    /** A new call, ringing when [incoming], else dialing; returns Telecom's id for it. */
    fun add(number: String, incoming: Boolean): String {
        val id = "t${lines.size + 1}"
        lines[id] = Line(number, incoming, if (incoming) Call.STATE_RINGING else Call.STATE_DIALING)
        binder.addCall(parcel(id, null))
        return id
    }

    /** Ends call [id] for [cause] and logs it. */
    fun end(id: String, cause: Int) {
        val line = lines[id]?.takeIf { it.state != Call.STATE_DISCONNECTED } ?: return
        line.state = Call.STATE_DISCONNECTED
        binder.updateCall(parcel(id, DisconnectCause(cause)))
        context.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, line.number)
            put(CallLog.Calls.TYPE, when {
                !line.incoming -> CallLog.Calls.OUTGOING_TYPE
                line.connectedAt > 0 -> CallLog.Calls.INCOMING_TYPE
                cause == DisconnectCause.MISSED -> CallLog.Calls.MISSED_TYPE
                else -> CallLog.Calls.REJECTED_TYPE
            })
            put(CallLog.Calls.DATE, line.at)
            put(CallLog.Calls.DURATION, if (line.connectedAt > 0) (System.currentTimeMillis() - line.connectedAt) / 1000 else 0)
        })
    }

    private fun move(id: String, state: Int) {
        val line = lines[id] ?: return
        line.state = state
        if (state == Call.STATE_ACTIVE && line.connectedAt == 0L) line.connectedAt = System.currentTimeMillis()
        binder.updateCall(parcel(id, null))
    }

    private fun parcel(id: String, cause: DisconnectCause?): ParcelableCall {
        val line = lines.getValue(id)
        return ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(line.state)
            .setHandle(Uri.fromParts("tel", line.number, null))
            .setCallDirection(if (line.incoming) Call.Details.DIRECTION_INCOMING else Call.Details.DIRECTION_OUTGOING)
            .setCapabilities(Call.Details.CAPABILITY_HOLD or Call.Details.CAPABILITY_SUPPORT_HOLD or Call.Details.CAPABILITY_MUTE)
            .setConnectTimeMillis(line.connectedAt)
            .setCreationTimeMillis(line.at)
            .setDisconnectCause(cause ?: DisconnectCause(DisconnectCause.UNKNOWN))
            .setSupportedAudioRoutes(routes)
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .setIntentExtras(android.os.Bundle())
            .setExtras(android.os.Bundle())
            .createParcelableCall()
    }

    private fun audio(state: CallAudioState) {
        audio = state
        binder.onCallAudioStateChanged(state)
    }

    /** What the in-call service asks of Telecom. */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val id = args?.firstOrNull() as? String
        asked.add("${method.name}${args.orEmpty().toList()}")
        when (method.name) {
            "answerCall", "unholdCall" -> move(id!!, Call.STATE_ACTIVE)
            "holdCall" -> move(id!!, Call.STATE_HOLDING)
            "rejectCall" -> end(id!!, DisconnectCause.REJECTED)
            "disconnectCall" -> end(id!!, DisconnectCause.LOCAL)
            "mute" -> audio(CallAudioState(args!![0] as Boolean, audio.route, routes))
            "setAudioRoute" -> {
                val route = args!![0] as Int
                audio(CallAudioState(audio.isMuted,
                    if (route == CallAudioState.ROUTE_WIRED_OR_EARPIECE) CallAudioState.ROUTE_EARPIECE else route, routes))
            }
            "hashCode" -> return System.identityHashCode(proxy)
            "equals" -> return proxy === args!![0]
        }
        return null
    }
}
