package org.renlebex.truly_dialer

import android.Manifest
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CallLog
import android.telecom.CallAudioState
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.renlebex.truly_telephony.ContactNames
import org.renlebex.truly_telephony.PhoneChannel

/** The dialer channel's own calls: call placing, the call-log reads
 *  and deletes, and the in-call actions on the calls `PhoneCalls`
 *  tracks. Unknown methods answer false so the next handler may try.
 */
object DialerMethods : PhoneChannel.Methods {

    /** Permission sets for placing calls, reading and writing the call log. */
    val CALL_PERMISSIONS = arrayOf(Manifest.permission.CALL_PHONE)
    val LOG_PERMISSIONS = arrayOf(Manifest.permission.READ_CALL_LOG)
    val LOG_WRITE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_CALL_LOG)

    override fun handle(phone: PhoneChannel, call: MethodCall, result: MethodChannel.Result): Boolean {
        val context = phone.activity
        val callId = call.argument<String>("id")
        // A missing limit is 300, a missing offset 0, and a missing ask counts as true.
        when (call.method) {
            "calls" -> result.success(PhoneCalls.snapshot(context))
            "placeCall" -> placeCall(phone, call.argument<String>("number") ?: "", result)
            "callLog" -> callLog(phone, call.argument<Int>("limit") ?: 300, call.argument<Int>("offset") ?: 0, call.argument<Boolean>("ask") != false, result)
            "receivedCallsSince" -> receivedCallsSince(phone, (call.argument<Number>("since") ?: 0).toLong(), result)
            "callTotals" -> callTotals(phone, (call.argument<Number>("since") ?: 0).toLong(), result)
            "dialVoicemail" -> dialVoicemail(phone, result)
            // State of the overlay that shows ringing calls over other apps.
            "callOverlay" -> result.success(
                mapOf(
                    "available" to CallOverlay.available(context),
                    "allowed" to CallOverlay.allowed(context),
                    "on" to CallOverlay.enabled(context)
                )
            )
            "setCallOverlay" -> {
                // An absent "on" enables the overlay; only an explicit false turns it off.
                CallOverlay.setEnabled(context, call.argument<Boolean>("on") != false)
                result.success(null)
            }
            "openOverlaySettings" -> {
                CallOverlay.openSettings(context)
                result.success(null)
            }
            // Sends the call screen to the background; a ringing call
            // is handed to the overlay first.
            "minimizeCall" -> {
                // Without an id the ringing call is not handed over, but the screen still goes to
                // the background.
                if (callId != null) CallOverlay.leaveRinging(context, callId)
                // true moves the whole task back even when this activity is not its root.
                context.moveTaskToBack(true)
                result.success(null)
            }
            "silenceRinger" -> result.success(silenceRinger(context, true))
            "unsilenceRinger" -> result.success(silenceRinger(context, false))
            "answer" -> control(result) { PhoneCalls.byId(callId)?.answer(0) }
            "reject" -> control(result) { PhoneCalls.byId(callId)?.reject(false, null) }
            "hangUp" -> control(result) { PhoneCalls.byId(callId)?.disconnect() }
            "hold" -> control(result) { PhoneCalls.byId(callId)?.hold() }
            "unhold" -> control(result) { PhoneCalls.byId(callId)?.unhold() }
            // The in-call screen no longer needs to show over the lock screen.
            "inCallDone" -> {
                TrulyDialerPlugin.showOverLockScreen(context, false)
                result.success(null)
            }
            "speaker" -> control(result) {
                // Turning the speaker off goes to wired or earpiece, never to Bluetooth. Without a
                // service this does nothing.
                PhoneCalls.service?.let {
                    it.setAudioRoute(
                        if (call.argument<Boolean>("on") == true) CallAudioState.ROUTE_SPEAKER
                        else CallAudioState.ROUTE_WIRED_OR_EARPIECE
                    )
                }
            }
            // Route by name, plus an optional index for routes with
            // several devices.
            "route" -> control(result) {
                // A missing route name means the earpiece. The index may be null.
                PhoneCalls.setRoute(
                    call.argument<String>("route") ?: "earpiece",
                    call.argument<Int>("index")
                )
            }
            "mute" -> control(result) {
                // An absent "on" unmutes.
                PhoneCalls.service?.setMuted(call.argument<Boolean>("on") == true)
            }
            "dtmf" -> control(result) {
                // Returning from the block still lets control complete the result, so a missing
                // digit answers null like a played one.
                val digit = call.argument<String>("digit")?.firstOrNull() ?: return@control
                PhoneCalls.byId(callId)?.let {
                    it.playDtmfTone(digit)
                    // The tone is stopped right after it starts, so each call sends one short
                    // tone.
                    it.stopDtmfTone()
                }
            }
            "announce" -> control(result) {
                CallAnnouncer.say(context, call.argument<String>("text") ?: "")
            }
            // Asks for the Bluetooth permission, then republishes the
            // call state.
            "askBluetooth" -> {
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12. Call state is
                // republished whether or not it was granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    phone.withPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT)) {
                        PhoneCalls.changed()
                        result.success(null)
                    }
                } else result.success(null)
            }
            "deleteCall" -> deleteCall(phone, (call.argument<Number>("logId") ?: 0).toLong(), result)
            else -> return false
        }
        // Every handled branch completes the result itself, on success or failure.
        return true
    }

    /** Runs a call control; failures are ignored and the method
     *  result completes either way. */
    private fun control(result: MethodChannel.Result, block: () -> Unit) {
        try {
            // Failures and unknown ids are both swallowed, so the caller cannot tell a no-op from
            // a done action.
            block()
        } catch (_: Exception) {
        }
        result.success(null)
    }

    /** Places a call, honoring CALL_PERMISSIONS. Result strings:
     *  "ok", "denied" (no CALL_PHONE), "failed". */
    private fun placeCall(phone: PhoneChannel, number: String, result: MethodChannel.Result) {
        if (number.isBlank()) {
            result.success("failed")
            return
        }
        val context = phone.activity
        phone.withPermissions(CALL_PERMISSIONS) {
            // The request can finish without the grant, so it is checked again before dialing; a
            // refusal answers "denied" rather than "failed".
            if (!phone.granted(CALL_PERMISSIONS)) {
                result.success("denied")
                return@withPermissions
            }
            try {
                val manager = context.getSystemService(TelecomManager::class.java)
                // fromParts encodes the number, so characters like '#' stay part of it.
                manager.placeCall(Uri.fromParts("tel", number, null), Bundle())
                result.success("ok")
            } catch (_: Exception) {
                result.success("failed")
            }
        }
    }

    /** Silences the ringer (telecom silence plus muting the ring
     *  stream) or unmutes the ring stream. Answers whether the ring
     *  stream could be adjusted. */
    private fun silenceRinger(context: Context, silence: Boolean): Boolean {
        // The ring stream is muted even when the telecom silence call throws.
        if (silence) {
            try {
                (context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager).silenceRinger()
            } catch (_: Exception) {
            }
        }
        // The answer reflects only the ring stream change. Flags of 0 show no volume UI.
        return try {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).adjustStreamVolume(
                AudioManager.STREAM_RING,
                if (silence) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Dials the voice mailbox, honoring CALL_PERMISSIONS. Result
     *  strings: "ok", "denied", "failed". */
    private fun dialVoicemail(phone: PhoneChannel, result: MethodChannel.Result) {
        val context = phone.activity
        phone.withPermissions(CALL_PERMISSIONS) {
            if (!phone.granted(CALL_PERMISSIONS)) {
                result.success("denied")
                return@withPermissions
            }
            try {
                val manager = context.getSystemService(TelecomManager::class.java)
                // The voicemail scheme carries no number; the call relies on the account's
                // voicemail setting.
                manager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_VOICEMAIL, "", null), Bundle())
                result.success("ok")
            } catch (_: Exception) {
                result.success("failed")
            }
        }
    }

    /** Counts incoming, missed, rejected and voicemail entries newer
     *  than [since]. Needs the default dialer role and call-log read;
     *  null means the count is not available. */
    private fun receivedCallsSince(phone: PhoneChannel, since: Long, result: MethodChannel.Result) {
        val context = phone.activity
        // Nothing is requested here: without the role or the grant the answer is null straight
        // away.
        if (!phone.isDefaultDialer || !phone.granted(LOG_PERMISSIONS)) {
            result.success(null)
            return
        }
        // A failed query or a null cursor leaves count null, so the caller can tell "unknown" from
        // a real zero.
        Thread {
            var count: Int? = null
            try {
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls._ID),
                    "${CallLog.Calls.DATE} > ? AND ${CallLog.Calls.TYPE} IN (${CallLog.Calls.INCOMING_TYPE}, " +
                        "${CallLog.Calls.MISSED_TYPE}, ${CallLog.Calls.REJECTED_TYPE}, ${CallLog.Calls.VOICEMAIL_TYPE})",
                    arrayOf(since.toString()),
                    null
                )?.use { cursor -> count = cursor.count }
            } catch (_: Exception) {
            }
            context.runOnUiThread { result.success(count) }
        }.start()
    }

    /** The call log, one map per entry, newest first, read off the
     *  main thread. Null without the default dialer role or without
     *  the read permission.
     *
     *  Paged: [limit] is the page size and [offset] the number of rows
     *  skipped first.
     *
     *  [ask] decides whether a missing permission is requested; when
     *  false and the permission is not granted, the answer is null. */
    private fun callLog(phone: PhoneChannel, limit: Int, offset: Int, ask: Boolean, result: MethodChannel.Result) {
        val context = phone.activity
        // The role is checked before any permission prompt, so a dialer that is not the default
        // never asks.
        if (!phone.isDefaultDialer) {
            result.success(null)
            return
        }
        // With ask false, a missing grant answers null without a prompt.
        if (!ask && !phone.granted(LOG_PERMISSIONS)) {
            result.success(null)
            return
        }
        phone.withPermissions(LOG_PERMISSIONS) {
            if (!phone.granted(LOG_PERMISSIONS)) {
                result.success(null)
                return@withPermissions
            }
            Thread {
                val entries = ArrayList<Any>()
                try {
                    val order = "${CallLog.Calls.DATE} DESC"
                    context.contentResolver.query(
                        CallLog.Calls.CONTENT_URI,
                        arrayOf(
                            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION
                        ),
                        null, null, order
                    )?.use { cursor ->
                        // Skip to the page start in one move.
                        if (offset > 0 && !cursor.move(offset)) return@use
                        // A limit of zero or less yields an empty page. The size check runs after
                        // moveToNext, so one extra row may be stepped over, but the cursor is
                        // closed anyway.
                        while (cursor.moveToNext() && entries.size < limit) {
                            val number = cursor.getString(1) ?: ""
                            // An empty cached name counts as missing, so the contact lookup is
                            // tried instead.
                            val cached = cursor.getString(2)?.takeIf { it.isNotEmpty() }
                            entries.add(
                                mapOf(
                                    "id" to cursor.getLong(0),
                                    "number" to number,
                                    "name" to (cached ?: ContactNames.lookup(context, number)),
                                    "type" to when (cursor.getInt(3)) {
                                        CallLog.Calls.INCOMING_TYPE -> "incoming"
                                        CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                                        CallLog.Calls.MISSED_TYPE -> "missed"
                                        CallLog.Calls.REJECTED_TYPE -> "rejected"
                                        CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
                                        CallLog.Calls.BLOCKED_TYPE -> "blocked"
                                        else -> "other"
                                    },
                                    "date" to cursor.getLong(4),
                                    "duration" to cursor.getLong(5)
                                )
                            )
                        }
                    }
                } catch (_: Exception) {
                }
                // Back on the main thread: the result completes the
                // platform-channel reply there.
                context.runOnUiThread { result.success(entries) }
            }.start()
        }
    }

    /** Deletes one call-log row. Answers whether a row went away. A
     *  non-positive id, no role and missing WRITE_CALL_LOG all answer
     *  false; off the main thread like the reads. */
    private fun deleteCall(phone: PhoneChannel, id: Long, result: MethodChannel.Result) {
        val context = phone.activity
        // Bad ids and a missing role are rejected before the prompt. An id of 0 also covers an
        // absent logId.
        if (id <= 0 || !phone.isDefaultDialer) {
            result.success(false)
            return
        }
        phone.withPermissions(LOG_WRITE_PERMISSIONS) {
            if (!phone.granted(LOG_WRITE_PERMISSIONS)) {
                result.success(false)
                return@withPermissions
            }
            Thread {
                var deleted = false
                try {
                    val rows = context.contentResolver.delete(
                        CallLog.Calls.CONTENT_URI,
                        "${CallLog.Calls._ID} = ?",
                        arrayOf(id.toString())
                    )
                    // A row that was already gone deletes nothing and answers false.
                    deleted = rows > 0
                } catch (_: Exception) {
                }
                // Back on the main thread: the result completes the
                // platform-channel reply there.
                context.runOnUiThread { result.success(deleted) }
            }.start()
        }
    }

    /** Talk time per call for every call dated on or after [since]
     *  with a positive duration, as `[number, date, duration]` triples.
     *  Null without the read permission; read off the main thread. */
    private fun callTotals(phone: PhoneChannel, since: Long, result: MethodChannel.Result) {
        val context = phone.activity
        // Unlike callLog, this needs no default dialer role, only the read grant.
        phone.withPermissions(LOG_PERMISSIONS) {
            if (!phone.granted(LOG_PERMISSIONS)) {
                result.success(null)
                return@withPermissions
            }
            Thread {
                val entries = ArrayList<Any>()
                try {
                    context.contentResolver.query(
                        CallLog.Calls.CONTENT_URI,
                        arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION),
                        "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DURATION} > 0",
                        arrayOf(since.toString()), null
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            entries.add(
                                listOf(cursor.getString(0) ?: "", cursor.getLong(1), cursor.getLong(2))
                            )
                        }
                    }
                } catch (_: Exception) {
                }
                // A failed query answers an empty list, not null. DURATION > 0 drops calls that
                // never connected.
                context.runOnUiThread { result.success(entries) }
            }.start()
        }
    }
}
