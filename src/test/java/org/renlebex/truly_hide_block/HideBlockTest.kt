package org.renlebex.truly_hide_block

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.truly_sms_request.TrulySmsRequest
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowTelephony
import standins.SmsProvider

@RunWith(RobolectricTestRunner::class)
class HideBlockTest {
    private lateinit var app: Application

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(SmsProvider::class.java, Telephony.Sms.CONTENT_URI.authority)
    }

    private fun rule(updatedAt: Long, mode: String, busySentAt: Long) = JSONObject()
        .put("number", "5550100123").put("mode", mode).put("updatedAt", updatedAt).put("busySentAt", busySentAt)

    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun rulesMergeNewestFirst() {
        HideBlock.setRule(app, "+1 (555) 010-0123", "Ann", HideBlock.HIDE, busy = true)
        HideBlock.setRule(app, "0123", null, HideBlock.BLOCK, busy = false)
        assertEquals(HideBlock.HIDE, HideBlock.modeOf(app, "555 010 0123"))
        assertNull(HideBlock.modeOf(app, "0123"))
        // An older rule loses, but the busy timer moves on.
        HideBlock.merge(app, rule(1, HideBlock.BLOCK, 500))
        assertEquals(HideBlock.HIDE, HideBlock.modeOf(app, "5550100123"))
        // A newer NONE rule wins, and the busy timer never goes back.
        HideBlock.merge(app, rule(Long.MAX_VALUE, HideBlock.NONE, 0))
        assertNull(HideBlock.modeOf(app, "5550100123"))
        assertEquals(500L, HideBlock.rules(app).single().getLong("busySentAt"))
    }

    @Test
    fun theDefaultTextingAppTellsAHiddenCallerBusyOnceADay() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        HideBlock.setRule(app, "555 0100", "Ann", HideBlock.HIDE, busy = true)
        assertEquals(HideBlock.HIDE, HideBlock.onCall(app, "555 0100", 1L, spam = false))
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId()))
        assertEquals(HideBlock.BUSY_TEXT, sms.lastSentMultipartTextMessageParams.parts.joinToString(""))
        app.contentResolver.query(Telephony.Sms.Sent.CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(HideBlock.BUSY_TEXT, it.getString(it.getColumnIndexOrThrow("body")))
        }
        sms.clearLastSentMultipartTextMessageParams()
        assertEquals(HideBlock.HIDE, HideBlock.onText(app, "555 0100", "hi", 2L))
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertEquals(listOf("call", "sms"), HideBlock.log(app).map { it.getString("kind") })
    }

    @Test
    fun otherwiseTheSuitesTextingAppIsAskedOrTheTextOffered() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(HideBlock.SIBLINGS[0])
        val asked = mutableListOf<Intent>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                asked.add(intent)
                resultCode = if (asked.size == 1) 1 else 0
            }
        }, IntentFilter(TrulySmsRequest.ACTION_SEND), Context.RECEIVER_EXPORTED)
        HideBlock.setRule(app, "555 0100", "Ann", HideBlock.HIDE, busy = true)
        HideBlock.setRule(app, "555 0101", "Bob", HideBlock.HIDE, busy = true)
        HideBlock.setRule(app, "555 0102", "Cy", HideBlock.HIDE, busy = true)
        HideBlock.onCall(app, "555 0100", 1L, spam = true)
        HideBlock.onCall(app, "555 0100", 1L, spam = false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(HideBlock.BUSY_TEXT, asked.single().getStringExtra("text"))
        assertEquals(HideBlock.SIBLINGS[0], asked.single().`package`)
        assertTrue(notes().isEmpty())
        // Unanswered, the text is offered.
        HideBlock.onCall(app, "555 0101", 1L, spam = false)
        shadowOf(Looper.getMainLooper()).idle()
        // With no texting app of the suite, straight away.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("other")
        HideBlock.onCall(app, "555 0102", 1L, spam = false)
        assertEquals(listOf("Tell Bob you're busy?", "Tell Cy you're busy?"),
            notes().map { it.extras.getString(Notification.EXTRA_TITLE) }.sorted())
        val compose = shadowOf(notes().first().contentIntent).savedIntent
        assertEquals(Intent.ACTION_SENDTO to HideBlock.BUSY_TEXT, compose.action to compose.getStringExtra("sms_body"))
        // Holding the SMS role makes this the texting app too.
        assertFalse(HideBlock.isTextingApp(app))
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        assertTrue(HideBlock.isTextingApp(app))
    }

    @Test
    fun theLogKeepsTheNewestEntries() {
        repeat(1001) { HideBlock.record(app, "call", HideBlock.BLOCK, "555 0100", null, it.toLong()) }
        HideBlock.record(app, "call", HideBlock.BLOCK, "555 0199", null, 2000L)
        assertEquals(1000, HideBlock.log(app).size)
        assertEquals(2L, HideBlock.log(app).first().getLong("at"))
        assertEquals(999, HideBlock.clearLog(app, HideBlock.key("555 0100")))
        assertEquals(1, HideBlock.clearLog(app, null))
    }

    @Test
    fun unhidingFilesTheHiddenTextsInTheInbox() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        HideBlock.setRule(app, "555 0100", null, HideBlock.HIDE, busy = false)
        HideBlock.onText(app, "555 0100", "hello", 5L)
        HideBlock.setRule(app, "555 0100", null, HideBlock.NONE, busy = false)
        app.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("hello" to 0, it.getString(it.getColumnIndexOrThrow("body")) to it.getInt(it.getColumnIndexOrThrow("read")))
        }
        assertTrue(HideBlock.log(app).isEmpty())
    }

    /** Another app of the suite: its own package and settings, its provider at its authority. */
    private class Sibling(base: Context, private val pkg: String) : ContextWrapper(base) {
        override fun getPackageName() = pkg
        override fun getApplicationContext() = this
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$pkg.$name", mode)
    }

    /** [context]'s app installed with its provider at [pkg]'s authority. */
    private fun serve(context: Context, pkg: String) {
        val info = ProviderInfo().apply { authority = HideBlock.uri(pkg, "").authority; packageName = context.packageName }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = context.packageName; providers = arrayOf(info)
        })
        ShadowContentResolver.registerProviderInternal(info.authority, HideBlockProvider().apply { attachInfo(context, info) })
    }

    @Test
    fun rulesTravelBetweenTheSuitesApps() {
        val sibling = Sibling(app, HideBlock.SIBLINGS[1])
        serve(sibling, sibling.packageName)
        // Another app that took a missing sibling's authority gets no rules and gives none.
        val other = Sibling(app, "other")
        serve(other, HideBlock.SIBLINGS[0])
        HideBlock.merge(other, rule(1, HideBlock.BLOCK, 0))
        HideBlock.setRule(app, "555 0100", "Ann", HideBlock.HIDE, busy = false)
        for (i in 0..50) if (HideBlock.modeOf(sibling, "555 0100") == null) Thread.sleep(20)
        assertEquals(HideBlock.HIDE, HideBlock.modeOf(sibling, "555 0100"))
        assertNull(HideBlock.modeOf(other, "555 0100"))
        HideBlock.setRule(sibling, "555 0199", null, HideBlock.BLOCK, busy = false)
        HideBlock.pull(app)
        assertEquals(HideBlock.BLOCK, HideBlock.modeOf(app, "555 0199"))
        assertNull(HideBlock.modeOf(app, "5550100123"))
        assertFalse(HideBlock.siblingScreens(app))
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        assertTrue(HideBlock.siblingScreens(app))
    }
}
