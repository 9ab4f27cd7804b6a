package org.renlebex.truly_hide_block

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.Telephony
import android.telecom.TelecomManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.renlebex.truly_sms_request.TrulySmsRequest
import org.renlebex.truly_telephony.AutoReplies
import org.renlebex.truly_telephony.ContactNames
import org.renlebex.truly_telephony.SmsStore

/**
 * Hidden people and blocked numbers, shared by the apps of the suite.
 *
 * Every change is pushed to the other apps, and [pull] takes in the rules the
 * other apps hold.
 */
object HideBlock {

    const val NONE = "none"
    const val HIDE = "hide"
    const val BLOCK = "block"

    /** The suite's apps that share the rules. */
    val SIBLINGS = listOf(
        "com.trulysuite.sms",
        "com.trulysuite.spamblocker",
        "com.trulysuite.phone",
    )

    private const val PREFS = "truly_hide_block"
    private const val RULES = "rules"
    private const val LOG = "log"
    /** Most log entries kept. */
    private const val LOG_KEEP = 1000

    /** A person is told at most once a day that this phone is busy. */
    private const val BUSY_EVERY_MS = 24 * 60 * 60 * 1000L

    const val BUSY_TEXT = "I'm extremely busy right now — your calls and messages have been put aside until I can get to them."
    private const val REASON = "busy, calls and messages put aside"

    /** One worker for pushing rules to the other apps. */
    private val work = Executors.newSingleThreadExecutor()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The last ten digits of a number, used as its key. */
    fun key(number: String?): String {
        val digits = (number ?: "").filter { it.isDigit() }
        return digits.takeLast(10)
    }

    // --- the rules ---

    @Synchronized
    private fun rulesJson(context: Context): JSONObject =
        try {
            JSONObject(prefs(context).getString(RULES, "{}") ?: "{}")
        } catch (e: Exception) {
            // Unreadable stored rules read as empty. The next save replaces them.
            JSONObject()
        }

    @Synchronized
    private fun saveRules(context: Context, rules: JSONObject) {
        // apply writes asynchronously, but later reads in this process already see the new value.
        prefs(context).edit().putString(RULES, rules.toString()).apply()
    }

    /** Snapshot of every rule. */
    fun rules(context: Context): List<JSONObject> {
        val all = rulesJson(context)
        // Entries that are not JSON objects are skipped.
        return all.keys().asSequence().mapNotNull { all.optJSONObject(it) }.toList()
    }

    /** The rule's mode for a number, [BLOCK] or [HIDE], or null. */
    fun modeOf(context: Context, number: String?): String? {
        val k = key(number)
        // Keys shorter than seven digits are rejected, so empty, blank and short-code numbers
        // never match a rule.
        if (k.length < 7) return null
        return rulesJson(context).optJSONObject(k)?.optString("mode")
            ?.takeIf { it == BLOCK || it == HIDE }
    }

    /** Set (or clear, with [NONE]) the rule for a number, and push it to the other apps. */
    fun setRule(context: Context, number: String, name: String?, mode: String, busy: Boolean) {
        val k = key(number)
        if (k.length < 7) return
        val previous = rulesJson(context).optJSONObject(k)
        val rule = JSONObject().apply {
            put("key", k)
            put("number", number)
            // A null name keeps the name already stored for this key.
            put("name", name ?: previous?.optString("name").orEmpty())
            put("mode", mode)
            // The busy flag is only ever stored for hide rules.
            put("busy", busy && mode == HIDE)
            put("updatedAt", System.currentTimeMillis())
            // Carrying busySentAt over means editing a rule does not reset the once-a-day limit.
            put("busySentAt", previous?.optLong("busySentAt") ?: 0L)
        }
        // A NONE rule is stored rather than removed, so its newer updatedAt can still beat an
        // older rule arriving from another app. modeOf treats it as no rule.
        merge(context, rule)
        push(context, rule)
    }

    /**
     * Fold a rule into the local store, newest edit wins, and file the hidden
     * texts of a number that is no longer hidden. Used both by edits made here
     * and by rules arriving from another app.
     */
    fun merge(context: Context, rule: JSONObject) {
        val k = key(rule.optString("key").ifEmpty { rule.optString("number") })
        if (k.length < 7) return
        val wasHidden: Boolean
        synchronized(this) {
            val rules = rulesJson(context)
            val existing = rules.optJSONObject(k)
            wasHidden = existing?.optString("mode") == HIDE
            // Ties go to the incoming rule, since ">=" lets an equal updatedAt replace the stored
            // one.
            val winner = if (existing == null ||
                rule.optLong("updatedAt") >= existing.optLong("updatedAt")
            ) JSONObject(rule.toString()) else existing
            winner.put("key", k)
            // The busy timer never moves backwards.
            winner.put("busySentAt", maxOf(rule.optLong("busySentAt"),
                existing?.optLong("busySentAt") ?: 0L))
            rules.put(k, winner)
            saveRules(context, rules)
        }
        // A number that was hidden and no longer is gets its put-away texts back. The current mode
        // is read again after the lock is released.
        if (wasHidden && modeOf(context, k) != HIDE) fileHiddenTexts(context, k)
    }

    /** A rule has changed here: tell the other apps. */
    private fun push(context: Context, rule: JSONObject) {
        // The application context is used so the queued work holds no shorter-lived context. The
        // single worker sends pushes in the order they were made.
        val app = context.applicationContext
        work.execute {
            for (pkg in SIBLINGS) {
                if (pkg == app.packageName || !holdsProvider(app, pkg)) continue
                try {
                    app.contentResolver.insert(uri(pkg, RULES), values(rule))
                } catch (_: Exception) { /* that app may not be installed */ }
            }
        }
    }

    /** Take in the rules the other apps hold. */
    fun pull(context: Context) {
        for (pkg in SIBLINGS) {
            if (pkg == context.packageName || !holdsProvider(context, pkg)) continue
            try {
                val c = context.contentResolver.query(uri(pkg, RULES), null, null, null, null)
                    ?: continue
                // Each row goes through merge, so a pulled rule only wins when its updatedAt is at
                // least the local one. This runs on the caller's thread.
                c.use { while (it.moveToNext()) merge(context, rowToJson(it)) }
            } catch (_: Exception) { /* that app may not be installed */ }
        }
    }

    // --- wire format ---

    fun uri(app: String, path: String): Uri = Uri.parse("content://$app.hideblock/$path")

    /** Whether [app] itself serves its authority, not another app that took it while [app] is missing. */
    private fun holdsProvider(context: Context, app: String) =
        context.packageManager.resolveContentProvider(uri(app, "").authority!!, 0)?.packageName == app

    /**
     * busy is sent as 1 or 0, because the cursor side reads it back as a number.
     */
    fun values(rule: JSONObject) = ContentValues().apply {
        put("key", rule.optString("key"))
        put("number", rule.optString("number"))
        put("name", rule.optString("name"))
        put("mode", rule.optString("mode"))
        put("busy", if (rule.optBoolean("busy")) 1 else 0)
        put("updatedAt", rule.optLong("updatedAt"))
        put("busySentAt", rule.optLong("busySentAt"))
    }

    fun valuesToJson(v: ContentValues): JSONObject = JSONObject().apply {
        put("key", v.getAsString("key") ?: "")
        put("number", v.getAsString("number") ?: "")
        put("name", v.getAsString("name") ?: "")
        // A missing mode reads as NONE, which modeOf treats as no rule.
        put("mode", v.getAsString("mode") ?: NONE)
        put("busy", (v.getAsInteger("busy") ?: 0) == 1)
        put("updatedAt", v.getAsLong("updatedAt") ?: 0L)
        put("busySentAt", v.getAsLong("busySentAt") ?: 0L)
    }

    private fun rowToJson(c: Cursor): JSONObject {
        fun str(name: String): String {
            // A missing column reads as "" for text and 0 for numbers.
            val i = c.getColumnIndex(name); return if (i < 0) "" else c.getString(i) ?: ""
        }
        fun long(name: String): Long {
            val i = c.getColumnIndex(name); return if (i < 0) 0L else c.getLong(i)
        }
        return JSONObject().apply {
            put("key", str("key"))
            put("number", str("number"))
            put("name", str("name"))
            put("mode", str("mode").ifEmpty { NONE })
            put("busy", long("busy") == 1L)
            put("updatedAt", long("updatedAt"))
            put("busySentAt", long("busySentAt"))
        }
    }

    val RULE_COLUMNS = arrayOf("key", "number", "name", "mode", "busy", "updatedAt", "busySentAt")

    // --- the log ---

    @Synchronized
    private fun logJson(context: Context): JSONArray =
        try {
            JSONArray(prefs(context).getString(LOG, "[]") ?: "[]")
        } catch (e: Exception) {
            JSONArray()
        }

    fun log(context: Context): List<JSONObject> {
        val all = logJson(context)
        return (0 until all.length()).mapNotNull { all.optJSONObject(it) }
    }

    /** Remember one call or text that was hidden or blocked. */
    @Synchronized
    fun record(context: Context, kind: String, mode: String, number: String?, body: String?, at: Long) {
        val all = logJson(context)
        val entry = JSONObject().apply {
            // Qualified by app, time, number and kind.
            put("id", "${context.packageName}:$at:${key(number)}:$kind")
            put("kind", kind)
            put("mode", mode)
            put("number", number ?: "")
            // The name is fixed when the entry is recorded, and later renames do not change it.
            put("name", nameFor(context, number) ?: "")
            put("body", body ?: "")
            put("at", at)
            put("app", context.packageName)
        }
        all.put(entry)
        // Keep the newest, drop the rest.
        val keep = JSONArray()
        // Example: with LOG_KEEP 1000 and 1001 entries, indices 1 to 1000 are kept and the oldest
        // is dropped.
        for (i in maxOf(0, all.length() - LOG_KEEP) until all.length()) keep.put(all.get(i))
        prefs(context).edit().putString(LOG, keep.toString()).apply()
    }

    /** Drop the log entries for key [k], or all of them when [k] is null; returns how many went. */
    @Synchronized
    fun clearLog(context: Context, k: String?): Int {
        val all = logJson(context)
        val kept = JSONArray()
        var dropped = 0
        for (i in 0 until all.length()) {
            val e = all.optJSONObject(i) ?: continue
            // Entries are matched by the key of their stored number, so different spellings of one
            // number are all dropped.
            if (k == null || key(e.optString("number")) == k) dropped++ else kept.put(e)
        }
        prefs(context).edit().putString(LOG, kept.toString()).apply()
        return dropped
    }

    /** The name stored with a log entry: the rule's name, else the contact's. */
    private fun nameFor(context: Context, number: String?): String? {
        val k = key(number)
        rulesJson(context).optJSONObject(k)?.optString("name")?.takeIf { it.isNotBlank() }?.let { return it }
        return try {
            number?.takeIf { it.isNotBlank() }?.let { ContactNames.lookup(context, it) }
        } catch (_: Exception) {
            null
        }
    }

    // --- what this app is entitled to do ---

    fun status(context: Context): Map<String, Any> = mapOf(
        "app" to context.packageName,
        "label" to label(context),
        "screening" to entitled(context),
        "dialer" to isDialer(context),
        "sms" to isTextingApp(context),
    )

    private fun entitled(context: Context): Boolean = try {
        // Roles exist only from Android Q, so earlier versions always report false.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            context.getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
    } catch (_: Exception) {
        false
    }

    private fun isDialer(context: Context): Boolean = try {
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage == context.packageName
    } catch (_: Exception) {
        false
    }

    /** Whether this app holds the SMS role or is the default texting app. */
    fun isTextingApp(context: Context): Boolean = try {
        TrulySmsRequest.holdsSmsRole(context) ||
            Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
    } catch (_: Exception) {
        false
    }

    internal fun label(context: Context): String = try {
        context.packageManager.getApplicationLabel(context.applicationInfo).toString()
    } catch (_: Exception) {
        context.packageName
    }

    /** Whether any sibling currently holds the screening role. */
    fun siblingScreens(context: Context): Boolean {
        for (pkg in SIBLINGS) {
            if (pkg == context.packageName || !holdsProvider(context, pkg)) continue
            try {
                val c = context.contentResolver.query(uri(pkg, "status"), null, null, null, null)
                    ?: continue
                // Only the first row's "screening" column counts. A sibling whose query throws or
                // returns null is treated as not screening.
                val screening = c.use { it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow("screening")) == 1 }
                if (screening) return true
            } catch (_: Exception) { /* not installed */ }
        }
        return false
    }

    // --- what arrives ---

    /**
     * A call has come in from [number]: record it if it should not ring here, and
     * tell the caller when they are hidden. Returns the mode, or null to let it ring.
     */
    fun onCall(context: Context, number: String?, at: Long, spam: Boolean, tellsBusy: Boolean = true): String? {
        // With no hide or block rule, nothing is recorded and the call rings.
        val mode = modeOf(context, number) ?: return null
        record(context, "call", mode, number, null, at)
        // Spam callers are not told.
        if (mode == HIDE && !spam && tellsBusy && number != null) tellBusy(context, number)
        return mode
    }

    /**
     * A text has come in from [address]: record it if it is hidden or blocked, and
     * tell the sender when they are hidden. Returns the mode, or null.
     */
    fun onText(context: Context, address: String, body: String, at: Long): String? {
        val mode = modeOf(context, address) ?: return null
        record(context, "sms", mode, address, body, at)
        // Unlike calls, senders of texts are not checked for spam before being told.
        if (mode == HIDE) tellBusy(context, address)
        return mode
    }

    /**
     * The hidden call from [number] has ended: remove its call log entries from
     * the ten minutes before [at] on.
     */
    fun hiddenCallEnded(context: Context, number: String?, at: Long) {
        if (number.isNullOrBlank()) return
        // Without WRITE_CALL_LOG the delete is not attempted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) !=
            PackageManager.PERMISSION_GRANTED) return
        try {
            // This blocks the calling thread for 1.5 seconds, so it must not run on the main
            // thread.
            Thread.sleep(1500) // give the call log time to be written
            // 600_000 ms is ten minutes. The number is matched exactly as given, not by key.
            context.contentResolver.delete(
                CallLog.Calls.CONTENT_URI,
                "${CallLog.Calls.NUMBER} = ? AND ${CallLog.Calls.DATE} >= ?",
                arrayOf(number, (at - 600_000).toString()),
            )
        } catch (e: Exception) {
            Log.w(TAG, "call log: $e")
        }
    }

    /**
     * Move the hidden texts logged for [k] into the inbox and out of the log.
     * Only done when this app is the default texting app.
     */
    @Synchronized
    fun fileHiddenTexts(context: Context, k: String) {
        // When this app is not the default, the log is left untouched and the texts stay put away.
        if (!SmsStore.isDefault(context)) return
        val all = logJson(context)
        var filed = 0
        val kept = JSONArray()
        for (i in 0 until all.length()) {
            val e = all.optJSONObject(i) ?: continue
            if (e.optString("kind") == "sms" && e.optString("mode") == HIDE &&
                key(e.optString("number")) == k) {
                try {
                    val values = ContentValues().apply {
                        put("address", e.optString("number"))
                        put("body", e.optString("body"))
                        put("date", e.optLong("at"))
                        // The text is filed as unread.
                        put("read", 0)
                        put("seen", 1)
                    }
                    context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, values)
                    filed++
                    continue
                } catch (e: Exception) {
                    Log.w(TAG, "file: $e")
                }
            }
            kept.put(e)
        }
        prefs(context).edit().putString(LOG, kept.toString()).apply()
        // Listeners are only told when at least one text was filed.
        if (filed > 0) SmsStore.changed(context, mapOf("kind" to "changed"))
    }

    /**
     * Tell a hidden person, at most once a day, that this phone is busy: sent
     * directly when this app is the default texting app, else asked of the
     * suite's texting app, else offered as a notification.
     */
    fun tellBusy(context: Context, number: String) {
        val k = key(number)
        val rule: JSONObject
        synchronized(this) {
            val rules = rulesJson(context)
            val current = rules.optJSONObject(k) ?: return
            if (current.optString("mode") != HIDE || !current.optBoolean("busy")) return
            val now = System.currentTimeMillis()
            // BUSY_EVERY_MS is 24 * 60 * 60 * 1000 = 86,400,000 ms. A busySentAt of 0 always
            // passes.
            if (now - current.optLong("busySentAt") < BUSY_EVERY_MS) return
            // The send time is stored before any sending is attempted, so a failed send still uses
            // up the day.
            current.put("busySentAt", now)
            rules.put(k, current)
            saveRules(context, rules)
            // The copy is taken inside the lock, so the push and the name lookups below see this
            // exact state.
            rule = JSONObject(current.toString())
        }
        // Propagate so the suite does not tell them again from a sibling.
        push(context, rule)

        val label = label(context)
        if (SmsStore.isDefault(context)) {
            AutoReplies.send(context, number, BUSY_TEXT, label, REASON)
            return
        }
        val ours = TrulySmsRequest.oursIfDefault(context)
        if (ours != null) {
            // A status of 1 means the texting app handled the request. Any other status falls back
            // to the notification.
            TrulySmsRequest.askOurs(context, ours, number, BUSY_TEXT, label, REASON) { status ->
                // Unless the request was handled, offer the notification.
                if (status != 1) offerBusy(context, number, rule.optString("name"))
            }
            return
        }
        offerBusy(context, number, rule.optString("name"))
    }

    private fun offerBusy(context: Context, number: String, name: String?) {
        // From Android 13 on, nothing is shown without notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return

        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created once. After that, its settings belong to the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(BUSY_CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(
                BUSY_CHANNEL, "Hidden people: busy text",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Telling a hidden person you are busy, when your texting app " +
                    "cannot send it by itself"
            })
        }

        val display = name?.takeIf { it.isNotBlank() } ?: number
        val open = TrulySmsRequest.composeIntent(context, number, BUSY_TEXT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // One id per key, so a new offer for the same person replaces the old one. As the request
        // code, it also stops FLAG_UPDATE_CURRENT from overwriting the intent meant for someone
        // else.
        val id = ("busy" + key(number)).hashCode()
        val pi = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val note = NotificationCompat.Builder(context, BUSY_CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("Tell $display you're busy?")
            .setContentText("Tap to send: $BUSY_TEXT")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Tap to open your texting app with this written in:\n$BUSY_TEXT"))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(id, note)
        } catch (e: SecurityException) {
            Log.w(TAG, "notify: $e")
        }
    }

    private const val TAG = "HideBlock"
    private const val BUSY_CHANNEL = "truly_hide_block_busy"
}
