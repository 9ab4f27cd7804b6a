/*
 * Posts the two call notifications: an ongoing one for the first call in PhoneCalls.calls, shown
 * through startForeground so the in-call service stays in the foreground, and a missed-call one.
 * Each update rebuilds the ongoing note from the call's state, the current audio route and a
 * display name. With no calls left, it removes the note and leaves the foreground. Channels are
 * created on first post, and MissedCalls cancels the missed note by MISSED_ID.
 */
package org.renlebex.truly_dialer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.renlebex.truly_telephony.ContactNames
import org.renlebex.truly_telephony.TrulyTelephonyPlugin

/** The ongoing-call notification that keeps the in-call service in the foreground, and the
 *  missed-call notification. */
object CallNotifications {
    private const val CALL_CHANNEL = "truly_dialer_call"
    private const val MISSED_CHANNEL = "truly_dialer_missed"
    /**
     * Separate ids keep the ongoing note and the missed note from replacing each other; MISSED_ID
     * is public so MissedCalls can cancel it.
     */
    private const val CALL_ID = 1
    const val MISSED_ID = 2

    /** Shows the primary call, or leaves the foreground when there is none. */
    fun update(service: InCallService) {
        // An empty call list ends here and removes the ongoing note.
        val call = PhoneCalls.calls.firstOrNull() ?: return stopForeground(service)
        channel(service, CALL_CHANNEL, "Calls", NotificationManager.IMPORTANCE_HIGH)
        val state = PhoneCalls.stateOf(call)
        // Request code 0 here and 1 in missed keep the two PendingIntents apart, so
        // FLAG_UPDATE_CURRENT refreshes only its own.
        val open = PendingIntent.getActivity(service, 0, TrulyDialerPlugin.inCallIntent(service),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(service, CALL_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(nameOf(service, PhoneCalls.numberOf(call), call.details.callerDisplayName))
            .setContentText("${PhoneCalls.stateName(state)}, ${CallAudioState.audioRouteToString(PhoneCalls.route).lowercase()}")
            .setContentIntent(open)
            .setOngoing(true)
            .apply { if (state == Call.STATE_RINGING) setFullScreenIntent(open, true) }
            .build()
        // Called on every update with the same CALL_ID, so the shown note is replaced in place.
        service.startForeground(CALL_ID, note)
    }

    /** Tells of a missed call from [number]; a newer one replaces it. */
    fun missed(context: Context, number: String) {
        // From Android 13, posting needs POST_NOTIFICATIONS; without it, the missed call gets no
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        channel(context, MISSED_CHANNEL, "Missed calls", NotificationManager.IMPORTANCE_DEFAULT)
        val open = PendingIntent.getActivity(context, 1, TrulyTelephonyPlugin.launchIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(context, MISSED_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_missed_call)
            .setContentTitle("Missed call")
            .setContentText(nameOf(context, number, null))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Reusing MISSED_ID replaces an earlier missed note, and auto-cancel removes it when
        // tapped.
        NotificationManagerCompat.from(context).notify(MISSED_ID, note)
    }

    fun stopForeground(service: Service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    /** The contact's name, else the name Telecom gave, else the number. */
    private fun nameOf(context: Context, number: String, given: String?): String =
        ContactNames.lookup(context, number) ?: given?.takeIf { it.isNotBlank() } ?: number

    /** Made once; after that the channel's settings belong to the user. */
    private fun channel(context: Context, id: String, name: String, importance: Int) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Channels exist only from Android O; a null lookup means this id has not been created
        // yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(id) == null) {
            nm.createNotificationChannel(NotificationChannel(id, name, importance))
        }
    }
}
