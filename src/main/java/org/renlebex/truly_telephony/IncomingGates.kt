package org.renlebex.truly_telephony

import android.content.Context
import org.renlebex.truly_hide_block.HideBlock

/** Rules that decide, as a call comes in, whether the app sees it; they are HideBlock's. */
object IncomingGates {
    /** "block", "hide", or null to let the call ring. */
    fun call(context: Context, number: String?, at: Long): String? =
        HideBlock.onCall(context, number, at, spam = false)

    /** Off the main thread, since HideBlock waits for the call log to be written. */
    fun hiddenCallEnded(context: Context, number: String?, at: Long) {
        val app = context.applicationContext
        Thread { HideBlock.hiddenCallEnded(app, number, at) }.start()
    }
}
