package org.renlebex.truly_telephony

import android.app.Activity
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** Handles the shared "trustedmutuals/phone" channel for one activity: each call goes to the
 *  registered dialer methods, and what they leave unhandled answers notImplemented. */
class PhoneChannel(val activity: Activity) :
    MethodChannel.MethodCallHandler, PluginRegistry.RequestPermissionsResultListener {

    /** A part of the app that answers some of the channel's methods. */
    interface Methods {
        /** Answers [call] through [result] and returns true, or returns false to pass it on. */
        fun handle(phone: PhoneChannel, call: MethodCall, result: MethodChannel.Result): Boolean
    }

    /** Blocks waiting for a permission answer, by request code. */
    private val waiting = HashMap<Int, () -> Unit>()
    private var nextRequest = 1

    val isDefaultDialer: Boolean
        get() = activity.getSystemService(TelecomManager::class.java)?.defaultDialerPackage == activity.packageName

    fun granted(perms: Array<String>): Boolean =
        perms.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    /** Runs [block] now when all of [perms] are granted, else once the user has answered the
     *  request for the missing ones, whatever the answer. */
    fun withPermissions(perms: Array<String>, block: () -> Unit) {
        val missing = perms.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return block()
        val code = nextRequest++
        waiting[code] = block
        activity.requestPermissions(missing.toTypedArray(), code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        val block = waiting.remove(requestCode) ?: return false
        block()
        return true
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (dialer?.handle(this, call, result) != true) result.notImplemented()
    }

    companion object {
        const val CHANNEL = "trustedmutuals/phone"
        private var dialer: Methods? = null

        fun setDialer(methods: Methods) {
            dialer = methods
        }
    }
}
