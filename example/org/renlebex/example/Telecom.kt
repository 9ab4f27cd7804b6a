// Stand-in for the system's Telecom, which Robolectric does not run (see the class below).
package org.renlebex.example

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.CallLog
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers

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
            .setIntentExtras(Bundle())
            .setExtras(Bundle())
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
