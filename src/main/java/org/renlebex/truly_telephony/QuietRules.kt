package org.renlebex.truly_telephony

import android.content.Context
import java.util.Calendar
import org.renlebex.truly_hide_block.HideBlock

/** Quiet hours and per-caller sounds, as the Flutter side's settings hold them. */
object QuietRules {
    /** Quiet calls are on and the time of day lies in the window from quietStart to quietEnd
     *  (minutes after midnight); the window may wrap past midnight, equal ends make none. */
    fun callsRefused(context: Context): Boolean {
        val prefs = flutterPrefs(context)
        if (!prefs.getBoolean("flutter.quietCalls", false)) return false
        val start = prefs.getLong("flutter.quietStart", 0L)
        val end = prefs.getLong("flutter.quietEnd", 0L)
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60L + it.get(Calendar.MINUTE) }
        return if (start <= end) now >= start && now < end else now >= start || now < end
    }

    /** The sound chosen for [number]'s [kind] ("call" or "sms"), else "default". */
    fun soundFor(context: Context, number: String?, kind: String): String =
        flutterPrefs(context).getString("flutter.sound.$kind.${HideBlock.key(number)}", null) ?: "default"
}

/** What Flutter's shared_preferences plugin writes: this file, keys prefixed "flutter.". */
internal fun flutterPrefs(context: Context) =
    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
