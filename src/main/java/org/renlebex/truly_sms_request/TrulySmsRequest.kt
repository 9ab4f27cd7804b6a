package org.renlebex.truly_sms_request

import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import org.renlebex.truly_hide_block.HideBlock

/** Asking texts of the suite's texting app, or of whichever app texts for the user. */
object TrulySmsRequest {
    /** The ordered broadcast that asks a suite app to send a text. */
    const val ACTION_SEND = "org.renlebex.truly_sms_request.SEND"

    fun holdsSmsRole(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_SMS) == true

    /** The default texting app's package when it is another app of the suite, else null. */
    fun oursIfDefault(context: Context): String? =
        Telephony.Sms.getDefaultSmsPackage(context)
            ?.takeIf { it != context.packageName && it in HideBlock.SIBLINGS }

    /** Asks [ours] to send [text] to [number]; [done] gets, on the main thread, the result code
     *  its receiver set: 1 when it sent, the initial 0 when no one answered. */
    fun askOurs(context: Context, ours: String, number: String, text: String, label: String, reason: String,
                done: (Int) -> Unit) {
        val ask = Intent(ACTION_SEND).setPackage(ours)
            .putExtra("number", number)
            .putExtra("text", text)
            .putExtra("label", label)
            .putExtra("reason", reason)
        context.sendOrderedBroadcast(ask, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = done(resultCode)
        }, null, 0, null, null)
    }

    /** Opens a texting app with [text] written in, to [number]. */
    fun composeIntent(context: Context, number: String, text: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", text)
}
