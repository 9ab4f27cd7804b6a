/*
 * Connects the dialer to Flutter in two ways: it hands DialerMethods to PhoneChannel for method
 * calls, and it opens an event channel that sends a PhoneCalls.snapshot each time PhoneCalls
 * invokes the registered callback. The stream sink lives in the companion object, so the callback
 * uses whichever sink is current when it runs, and sends nothing while the sink is null. While an
 * activity is bound, the plugin checks both the activity's starting intent and any later new
 * intent for the inCall extra that inCallIntent sets. When the extra is present, it shows the
 * activity over the lock screen.
 */
package org.renlebex.truly_dialer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.PluginRegistry
import org.renlebex.truly_telephony.PhoneChannel
import org.renlebex.truly_telephony.TrulyTelephonyPlugin

/**
 * Registers the dialer methods with the shared phone channel and streams call state snapshots to Flutter.
 */
class TrulyDialerPlugin : FlutterPlugin, ActivityAware, PluginRegistry.NewIntentListener {
    /**
     * Kept so that onDetachedFromEngine can unregister the same callback instance that was passed
     * to PhoneCalls.listen.
     */
    private var onCalls: (() -> Unit)? = null
    private var events: EventChannel? = null
    private var binding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        PhoneChannel.setDialer(DialerMethods)

        val ctx = engine.applicationContext
        // Reads sink when the callback runs, not when it is created, so snapshots go to the
        // current subscriber and are dropped while no one listens.
        val onCalls: () -> Unit = {
            sink?.success(PhoneCalls.snapshot(ctx))
        }
        this.onCalls = onCalls
        val channel = EventChannel(engine.binaryMessenger, EVENTS)
        channel.setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    sink = events
                    PhoneCalls.listen(onCalls)
                    // Sends the state at once, so a new subscriber does not wait for the next
                    // change.
                    onCalls() // current state on subscribe
                }

                override fun onCancel(arguments: Any?) {
                    PhoneCalls.unlisten(onCalls)
                    sink = null
                }
            },
        )
        events = channel
    }

    override fun onDetachedFromEngine(engine: FlutterPlugin.FlutterPluginBinding) {
        events?.setStreamHandler(null)
        events = null
        onCalls?.let { PhoneCalls.unlisten(it) }
        onCalls = null
    }

    /**
     * Attach and reattach share one path, so after a configuration change the new activity gets
     * the new-intent listener again and its intent is checked for inCall.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) = attach(binding)
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = attach(binding)
    override fun onDetachedFromActivityForConfigChanges() = detach()
    override fun onDetachedFromActivity() = detach()

    private fun attach(binding: ActivityPluginBinding) {
        this.binding = binding
        binding.addOnNewIntentListener(this)

        CallOverlay.watch(binding.activity.application)

        MissedCalls.watch(binding.activity.application)
        MissedCalls.seenIfLooking(binding.activity)

        val intent = binding.activity.intent
        // Covers an activity that was started by inCallIntent; onNewIntent covers one that was
        // already running.
        if (intent != null && intent.getBooleanExtra("inCall", false)) {
            showOverLockScreen(binding.activity, true)
        }
    }

    private fun detach() {
        binding?.removeOnNewIntentListener(this)
        binding = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        if (intent.getBooleanExtra("inCall", false)) {
            // With no bound activity, the intent is ignored.
            val activity = binding?.activity ?: return false
            showOverLockScreen(activity, true)
        }
        // The intent is not consumed here.
        return false
    }

    companion object {
        const val EVENTS = "trustedmutuals/phone/calls"
        private var sink: EventChannel.EventSink? = null

        /**
         * Adds the inCall extra that attach and onNewIntent look for.
         */
        fun inCallIntent(context: Context): Intent = TrulyTelephonyPlugin
            .launchIntent(context)
            .putExtra("inCall", true)

        /**
         * Shows the activity over the keyguard and turns the screen on (window flags before API 27).
         */
        @Suppress("DEPRECATION")
        fun showOverLockScreen(activity: Activity, on: Boolean) {
            // API 27 (O_MR1) added setShowWhenLocked and setTurnScreenOn on Activity; older
            // versions use the window flags below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setShowWhenLocked(on)
                activity.setTurnScreenOn(on)
            } else {
                val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                // Passing on as false clears both flags, which undoes an earlier call with true.
                if (on) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
            }
        }
    }
}
