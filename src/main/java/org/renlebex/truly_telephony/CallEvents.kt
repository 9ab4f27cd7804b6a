package org.renlebex.truly_telephony

import android.content.Context

/** Call events for the Flutter side's events stream. */
object CallEvents {
    fun missed(context: Context, number: String) {
        TrulyTelephonyPlugin.emit(mapOf("kind" to "missedCall", "number" to number))
    }
}
