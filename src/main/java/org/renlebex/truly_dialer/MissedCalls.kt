package org.renlebex.truly_dialer

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.os.Bundle
import android.os.PowerManager
import android.telecom.TelecomManager
import androidx.core.app.NotificationManagerCompat

/** Missed calls count as seen once the user is looking at the app. */
object MissedCalls {
    /** The application whose activities are watched. */
    private var watched: Application? = null
    private var resumed: Activity? = null

    fun watch(application: Application) {
        if (watched === application) return
        watched = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = activity
                seenIfLooking(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (resumed === activity) resumed = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** When [activity] is resumed on a lit, unlocked screen, the missed calls are marked read and
     *  the missed-call notifications go. */
    fun seenIfLooking(activity: Activity) {
        if (resumed !== activity) return
        if (activity.getSystemService(PowerManager::class.java)?.isInteractive != true) return
        if (activity.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true) return
        NotificationManagerCompat.from(activity).cancel(CallNotifications.MISSED_ID)
        try {
            // Marks them read in the call log; only the default dialer may.
            activity.getSystemService(TelecomManager::class.java)?.cancelMissedCallsNotification()
        } catch (_: SecurityException) {
        }
    }
}
