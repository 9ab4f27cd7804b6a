package org.renlebex.truly_telephony

import android.content.Context
import android.provider.Telephony

/** The texts side: whether this app is the texting app, and telling Flutter of changes. */
object SmsStore {
    fun isDefault(context: Context): Boolean =
        Telephony.Sms.getDefaultSmsPackage(context) == context.packageName

    fun changed(context: Context, event: Map<String, Any?>) {
        TrulyTelephonyPlugin.emit(event)
    }
}
