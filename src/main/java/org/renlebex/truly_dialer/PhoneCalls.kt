package org.renlebex.truly_dialer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import org.renlebex.truly_telephony.ContactNames
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Shared state between the running [InCallService] and the plugin.
 *
 * The service records the live calls and audio state here, and the in-call
 * screen reads them and acts on them through it.
 */
object PhoneCalls {
    /** Live calls, oldest first. The service maintains this; index 0 is the primary call. */
    val calls = mutableListOf<Call>()

    /**
     * Incoming calls gated to hidden: their ringer is silenced and they never
     * reach [calls] or the rest of the app.
     */
    val hidden: MutableSet<Call> = Collections.newSetFromMap(IdentityHashMap())

    /** The service, while one is running. Audio routing goes through it. */
    var service: InCallService? = null

    /**
     * Last audio state the service was handed; null until the first report, when readers fall back
     * to earpiece, an empty route mask and not muted.
     */
    var audio: CallAudioState? = null

    // ── events ─────────────────────────────────────────────────────────────
    //
    // Listeners are told whenever the calls or the audio state change.

    private val listeners = mutableSetOf<() -> Unit>()

    fun listen(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun changed() {
        // Iterates over a copy, so a listener may listen or unlisten while being called without
        // upsetting the iteration.
        listeners.toList().forEach { it() }
    }

    // ── stable call ids ────────────────────────────────────────────────────
    //
    // A call has no id of its own, and its index in [calls] changes as others end.
    // Callers refer back to a specific call, so give each one a stable id.

    private val ids = IdentityHashMap<Call, String>()
    private var nextId = 1

    /**
     * Ids are handed out on first request as "c1", "c2" and so on; the counter only grows, so an
     * id is never reused. The identity map keeps two distinct calls apart even if they compare
     * equal.
     */
    fun idOf(call: Call): String = ids.getOrPut(call) { "c${nextId++}" }

    /**
     * Also assigns ids to any listed call that had none yet. A null or unknown id gives null.
     */
    fun byId(id: String?): Call? = calls.find { idOf(it) == id }

    /**
     * Dropping the id means a forgotten call asked about again gets a new one.
     */
    fun forget(call: Call) {
        calls.remove(call)
        ids.remove(call)
    }

    // ── audio state ────────────────────────────────────────────────────────

    /**
     * Where call audio is going, as a [CallAudioState] route.
     *
     * On API 31+ the audio service's communication device decides when there
     * is one; device types without a matching route fall back to the route
     * [CallAudioState] reports.
     */
    val route: Int
        get() {
            val legacy = audio?.route ?: CallAudioState.ROUTE_EARPIECE
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return legacy
            val manager = service?.getSystemService(AudioManager::class.java) ?: return legacy
            // Any runtime failure reading the device is treated like having no device.
            val device = try {
                manager.communicationDevice
            } catch (e: RuntimeException) {
                null
            } ?: return legacy

            return when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> CallAudioState.ROUTE_EARPIECE
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> CallAudioState.ROUTE_SPEAKER
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET -> CallAudioState.ROUTE_WIRED_HEADSET
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> CallAudioState.ROUTE_BLUETOOTH

                else -> legacy
            }
        }

    /**
     * Bluetooth devices a call could be routed to. Payloads stay JSON-clean —
     * index, name and a boolean, never the framework's own classes.
     */
    fun bluetoothDevices(): List<Map<String, Any?>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptyList()
        val state = audio ?: return emptyList()
        val active = state.activeBluetoothDevice
        // The index is the position in the framework's list, so it only matches while the audio
        // state is unchanged.
        return state.supportedBluetoothDevices.mapIndexed { index, device ->
            mapOf(
                // position in the framework's own list, which is also what setRoute indexes back into
                "index" to index,
                // permission-gated on API 31
                "name" to try {
                    device.name
                } catch (e: SecurityException) {
                    null
                },
                "active" to (device == active),
            )
        }
    }

    /** Route call audio. [route] is one of earpiece|speaker|bluetooth|wired. */
    fun setRoute(route: String, index: Int?) {
        val svc = service ?: return
        // With no audio state yet the mask is 0, so the default branch below picks
        // wired-or-earpiece.
        val supported = audio?.supportedRouteMask ?: 0

        // Requests go through the running service.
        when (route) {
            "speaker" -> svc.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
            "wired" -> svc.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)
            "bluetooth" -> {
                val devices = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    audio?.supportedBluetoothDevices?.toList().orEmpty() else emptyList()
                // A null or out-of-range index falls back to the plain bluetooth route.
                val device = index?.let { devices.getOrNull(it) }
                if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    svc.requestBluetoothAudio(device)
                } else {
                    svc.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
                }
            }
            else -> {
                // Infix `and` binds tighter than `!=`. With ROUTE_EARPIECE = 1 and ROUTE_SPEAKER =
                // 8, a mask of 9 gives 9 and 1 = 1, which is not 0.
                val hasEarpiece = supported and CallAudioState.ROUTE_EARPIECE != 0
                svc.setAudioRoute(
                    if (hasEarpiece) CallAudioState.ROUTE_EARPIECE else CallAudioState.ROUTE_WIRED_OR_EARPIECE
                )
            }
        }
    }

    /** Version-safe read of a call's state (Details.getState exists from API 31). */
    fun stateOf(call: Call): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) call.details.state else call.state

    /** Mirrors android.telecom.Call.STATE_*, which the Dart side does not have. */
    fun stateName(state: Int): String = when (state) {
        Call.STATE_NEW -> "new"
        Call.STATE_DIALING -> "dialing"
        Call.STATE_RINGING -> "ringing"
        Call.STATE_HOLDING -> "holding"
        Call.STATE_ACTIVE -> "active"
        Call.STATE_DISCONNECTED -> "disconnected"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "selectAccount"
        Call.STATE_CONNECTING -> "connecting"
        Call.STATE_DISCONNECTING -> "disconnecting"
        else -> "unknown"
    }

    /**
     * Empty when the call has no handle.
     */
    fun numberOf(call: Call): String =
        call.details.handle?.schemeSpecificPart ?: ""

    /** Whether the call came in rather than going out, across API levels. */
    fun isIncoming(call: Call): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            call.details.callDirection == Call.Details.DIRECTION_INCOMING
        } else {
            // Before API 29 only a still-ringing call counts as incoming, so an answered incoming
            // call reads as outgoing there.
            stateOf(call) == Call.STATE_RINGING
        }

    /**
     * The audio state and call list as plain maps, lists and values, so it
     * crosses the channel as-is. Names come from the contacts first and fall
     * back to the `callerDisplayName` Telecom hands over.
     */
    fun snapshot(context: Context): Map<String, Any?> {
        // Shadows the property; any route not listed here reports as earpiece.
        val route = when (route) {
            CallAudioState.ROUTE_SPEAKER -> "speaker"
            CallAudioState.ROUTE_BLUETOOTH -> "bluetooth"
            CallAudioState.ROUTE_WIRED_HEADSET -> "wired"
            else -> "earpiece"
        }
        // A mask of 0 leaves the routes list empty.
        val supported = audio?.supportedRouteMask ?: 0
        // Only offer routes the phone can actually serve.
        val routes = buildList {
            if (supported and CallAudioState.ROUTE_EARPIECE != 0) add("earpiece")
            if (supported and CallAudioState.ROUTE_SPEAKER != 0) add("speaker")
            if (supported and CallAudioState.ROUTE_BLUETOOTH != 0) add("bluetooth")
            if (supported and CallAudioState.ROUTE_WIRED_HEADSET != 0) add("wired")
        }
        return mapOf(
            "muted" to (audio?.isMuted ?: false),
            "route" to route,
            "routes" to routes,
            "bluetooth" to bluetoothDevices(),
            "calls" to calls.map { call ->
                val number = numberOf(call)
                mapOf(
                    "id" to idOf(call),
                    "number" to number,
                    "name" to (ContactNames.lookup(context, number) ?: call.details.callerDisplayName),
                    "state" to stateName(stateOf(call)),
                    "incoming" to isIncoming(call),
                    "connectedAt" to call.details.connectTimeMillis,
                    "canHold" to call.details.can(Call.Details.CAPABILITY_HOLD),
                    // Why Telecom ended this call, in the carrier's words when it
                    // gave any.
                    "disconnectReason" to
                        call.details.disconnectCause?.description?.toString(),
                )
            },
        )
    }
}
