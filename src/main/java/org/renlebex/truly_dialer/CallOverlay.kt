package org.renlebex.truly_dialer

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telecom.Call
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.renlebex.truly_telephony.ContactNames

/**
 * A small window over other apps for a ringing call, with Answer and Decline, shown while the
 * app's own screen is not in front. The user turns it on; the system must allow it.
 */
object CallOverlay {
    private const val PREFS = "truly_dialer"
    private const val ENABLED = "callOverlay"

    /** The application whose activities are watched. */
    private var watched: Application? = null
    /** Whether one of the app's activities is resumed. */
    private var inFront = false
    /** The id of a ringing call handed over as the screen leaves. */
    private var handed: String? = null
    private var shown: View? = null
    private var shownFor: Call? = null

    fun available(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.getSystemService(ActivityManager::class.java)?.isLowRamDevice != true

    fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, false)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(ENABLED, on).apply()
        update(context)
    }

    /** The system screen where the user allows this app to draw over others. */
    fun openSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun watch(application: Application) {
        if (watched === application) return
        watched = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                inFront = true
                handed = null
                update(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                inFront = false
                update(activity)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** The screen is going to the background: the ringing call [id] goes to the overlay now. */
    fun leaveRinging(context: Context, id: String) {
        handed = id
        update(context)
    }

    /** Shows the window for the ringing call when it should show, else removes it. */
    fun update(context: Context) {
        val ringing = PhoneCalls.calls.filter { PhoneCalls.stateOf(it) == Call.STATE_RINGING }
        val call = ringing.find { PhoneCalls.idOf(it) == handed }
            ?: ringing.firstOrNull()?.takeIf { !inFront }
        if (call == null || !available(context) || !allowed(context) || !enabled(context)) return remove(context)
        if (call === shownFor) return
        remove(context)
        val app = context.applicationContext
        val number = PhoneCalls.numberOf(call)
        val view = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.DKGRAY)
            setPadding(24, 24, 24, 24)
            addView(TextView(app).apply {
                text = ContactNames.lookup(app, number) ?: number
                setTextColor(Color.WHITE)
                textSize = 20f
            })
            addView(LinearLayout(app).apply {
                addView(button(app, "Answer", Color.rgb(0, 128, 0)) { call.answer(0) })
                addView(button(app, "Decline", Color.rgb(176, 0, 0)) { call.reject(false, null) })
            })
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        app.getSystemService(WindowManager::class.java).addView(view, params)
        shown = view
        shownFor = call
    }

    private fun button(context: Context, label: String, color: Int, action: () -> Unit) = Button(context).apply {
        text = label
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
        setOnClickListener { action() }
    }

    private fun remove(context: Context) {
        shown?.let { context.applicationContext.getSystemService(WindowManager::class.java).removeView(it) }
        shown = null
        shownFor = null
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
