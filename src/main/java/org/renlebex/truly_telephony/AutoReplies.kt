package org.renlebex.truly_telephony

import android.content.ContentValues
import android.content.Context
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log

/** Texts the app sends by itself, such as the busy or banned replies. */
object AutoReplies {
    /** Sends [text] to [number], split into parts when long, keeps it in the sent box when this
     *  is the texting app, and tells Flutter, with the sending app's [label] and the [reason]. */
    @Suppress("DEPRECATION")
    fun send(context: Context, number: String, text: String, label: String, reason: String) {
        try {
            // The default texting subscription's manager.
            val sms = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())
            val parts = sms.divideMessage(text)
            if (parts.size > 1) sms.sendMultipartTextMessage(number, null, parts, null, null)
            else sms.sendTextMessage(number, null, text, null, null)
            if (SmsStore.isDefault(context)) {
                context.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, ContentValues().apply {
                    put(Telephony.Sms.ADDRESS, number)
                    put(Telephony.Sms.BODY, text)
                    put(Telephony.Sms.DATE, System.currentTimeMillis())
                    put(Telephony.Sms.READ, 1)
                })
            }
        } catch (e: Exception) {
            Log.w("AutoReplies", "send: $e")
            return
        }
        SmsStore.changed(context, mapOf("kind" to "autoReply", "number" to number, "text" to text,
            "label" to label, "reason" to reason))
    }
}
