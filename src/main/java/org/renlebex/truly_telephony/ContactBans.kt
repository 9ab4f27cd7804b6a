package org.renlebex.truly_telephony

import android.content.Context
import org.json.JSONObject
import org.renlebex.truly_hide_block.HideBlock

/** Banned numbers, as the Flutter side keeps them: a JSON object from number key to reply text. */
object ContactBans {
    private fun bans(context: Context): JSONObject =
        try {
            JSONObject(flutterPrefs(context).getString("flutter.bans", null) ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }

    /** The number's last ten digits, seven at least, are banned. */
    fun callBanned(context: Context, number: String?): Boolean {
        val k = HideBlock.key(number)
        return k.length >= 7 && bans(context).has(k)
    }

    /** Sends the ban's reply text to [number], when there is one. */
    fun replyCall(context: Context, number: String) {
        val text = bans(context).optString(HideBlock.key(number))
        if (text.isEmpty()) return
        AutoReplies.send(context, number, text, HideBlock.label(context), "banned")
    }
}
