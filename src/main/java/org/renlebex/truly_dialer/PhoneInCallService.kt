package org.renlebex.truly_dialer

import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.TelecomManager
import org.renlebex.truly_telephony.CallEvents
import org.renlebex.truly_telephony.ContactBans
import org.renlebex.truly_telephony.IncomingGates
import org.renlebex.truly_telephony.QuietRules

/**
 * Telecom's in-call service: it applies the incoming-call rules and keeps
 * [PhoneCalls], the call notification and the overlay up to date.
 */
class PhoneInCallService : InCallService() {

    /**
     * Registered only on calls admitted to the app, never on hidden ones.
     */
    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            CallNotifications.update(this@PhoneInCallService)
            CallOverlay.update(this@PhoneInCallService)
            PhoneCalls.changed()
            nearEar()
        }

        override fun onDetailsChanged(call: Call, details: Call.Details) {
            CallOverlay.update(this@PhoneInCallService)
            PhoneCalls.changed()
        }
    }

    /**
     * Follows the audio service's communication device, so the notification,
     * the overlay and the proximity lock update when call audio moves.
     * Only created on API 31+.
     */
    private val deviceMoved: Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * Held as Any? so the field's type never names an interface that exists only from API
             * 31; it is cast back only behind the same version check.
             */
            AudioManager.OnCommunicationDeviceChangedListener { onCommunicationDeviceMoved() }
        else null

    /**
     * Proximity wake lock that turns the screen off against the cheek while a
     * call is live on the earpiece.
     */
    private var proximity: PowerManager.WakeLock? = null

    private fun nearEar() {
        // Ringing and held calls don't count, so the lock is taken only once a call is dialing,
        // connecting or live.
        val active = PhoneCalls.calls.any {
            it.state == Call.STATE_ACTIVE || it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING
        }
        val earpiece = PhoneCalls.route == CallAudioState.ROUTE_EARPIECE

        if (active && earpiece) {
            // A held lock is kept, not re-created; where the level is unsupported the field stays
            // null and the check repeats on every change.
            if (proximity == null) {
                val power = getSystemService(PowerManager::class.java)
                if (power?.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) == true) {
                    proximity = power
                        .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "truly:call")
                        .apply { acquire() }
                }
            }
        } else {
            // Waits for the object near the sensor to move away, so the screen does not light up
            // against the cheek.
            proximity?.let { if (it.isHeld) it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
            proximity = null
        }
    }

    private fun onCommunicationDeviceMoved() {
        CallNotifications.update(this)
        CallOverlay.update(this)
        PhoneCalls.changed()
        nearEar()
    }

    override fun onCreate() {
        super.onCreate()
        PhoneCalls.service = this
        CallOverlay.watch(application)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val audio = getSystemService(AudioManager::class.java)
            audio?.addOnCommunicationDeviceChangedListener(
                mainExecutor,
                deviceMoved as AudioManager.OnCommunicationDeviceChangedListener,
            )
        }
    }

    override fun onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val audio = getSystemService(AudioManager::class.java)
            audio?.removeOnCommunicationDeviceChangedListener(
                deviceMoved as AudioManager.OnCommunicationDeviceChangedListener
            )
        }
        // On teardown the lock is released at once, without waiting for proximity.
        proximity?.let { if (it.isHeld) it.release() }
        proximity = null
        CallNotifications.stopForeground(this)
        // Cleared only if it still points here, so a newer instance's registration survives.
        if (PhoneCalls.service === this) PhoneCalls.service = null
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        // Quiet hours refuse an incoming ring outright.
        if (call.state == Call.STATE_RINGING && QuietRules.callsRefused(this)) {
            call.reject(false, null)
            return
        }

        // Banned numbers are refused before anything else sees the call.
        val number = call.details?.handle?.schemeSpecificPart
        if (call.state == Call.STATE_RINGING &&
            ContactBans.callBanned(this, number)
        ) {
            call.reject(false, null)
            // The reply goes out only when the number is known.
            number?.let { ContactBans.replyCall(this, it) }
            return
        }

        // Incoming gates can block the call or hide it from the app.
        if (call.state == Call.STATE_RINGING) {
            // Any result other than "block" or "hide" lets the call through.
            when (IncomingGates.call(this, number, System.currentTimeMillis())) {
                "block" -> {
                    call.reject(false, null)
                    return
                }
                "hide" -> {
                    // Keep the call out of the app and silence its ringer.
                    PhoneCalls.hidden.add(call)
                    // A failure to silence is ignored; the call stays hidden either way.
                    try {
                        getSystemService(TelecomManager::class.java)?.silenceRinger()
                    } catch (e: Exception) {
                    }
                    return
                }
            }
        }

        // Added before the updates below so they and the listeners see the new call.
        PhoneCalls.calls.add(call)
        call.registerCallback(callback)
        // Silence the ringer when the caller's sound is set to none.
        if (call.state == Call.STATE_RINGING &&
            QuietRules.soundFor(this, number, "call") == "none"
        ) {
            try {
                getSystemService(TelecomManager::class.java)?.silenceRinger()
            } catch (e: Exception) {
            }
        }
        CallNotifications.update(this)
        CallOverlay.update(this)
        PhoneCalls.changed()
        nearEar()
        // Opens the in-call screen for every admitted call, outgoing ones included.
        startActivity(TrulyDialerPlugin.inCallIntent(this))
    }

    override fun onCallRemoved(call: Call) {
        // A hidden call was never registered or shown; only report that it ended.
        if (PhoneCalls.hidden.remove(call)) {
            IncomingGates.hiddenCallEnded(
                this, PhoneCalls.numberOf(call), System.currentTimeMillis(),
            )
            return
        }

        call.unregisterCallback(callback)
        // A missed call is an incoming call that never connected and ended
        // with a MISSED disconnect cause.
        if (PhoneCalls.isIncoming(call) &&
            call.details.connectTimeMillis <= 0L &&
            call.details.disconnectCause?.code == DisconnectCause.MISSED
        ) {
            // A connect time of 0 or less means the call never connected.
            CallNotifications.missed(this, PhoneCalls.numberOf(call))
            CallEvents.missed(this, PhoneCalls.numberOf(call))
        }
        // Runs after the details are read and clears the call's id.
        PhoneCalls.forget(call)
        CallNotifications.update(this)
        CallOverlay.update(this)
        PhoneCalls.changed()
        nearEar()
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) {
        // Stored before the updates so they read the new route and mute state.
        PhoneCalls.audio = audioState
        CallNotifications.update(this)
        CallOverlay.update(this)
        PhoneCalls.changed()
        nearEar()
    }
}
