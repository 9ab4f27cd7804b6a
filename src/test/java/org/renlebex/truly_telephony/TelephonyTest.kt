package org.renlebex.truly_telephony

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.os.Bundle
import android.provider.ContactsContract
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.example.Host
import org.renlebex.truly_hide_block.HideBlock
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelephonyTest {
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host()
    }

    private fun flutter() = host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()

    @Suppress("UNCHECKED_CAST")
    private fun calls() = (host.invoke("calls") as Map<String, Any?>)["calls"] as List<Map<String, Any?>>

    private fun logged() = (host.invoke("callLog") as List<*>).map { (it as Map<*, *>)["number"] to it["type"] }

    private fun ring(number: String): String {
        val line = host.telecom.add(number, incoming = true)
        host.settle()
        return line
    }

    @Test
    fun quietHoursRefuseRingingCalls() {
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        fun quiet(start: Int, end: Int): Boolean {
            flutter().putBoolean("flutter.quietCalls", true)
                .putLong("flutter.quietStart", ((start + 1440) % 1440).toLong())
                .putLong("flutter.quietEnd", ((end + 1440) % 1440).toLong()).commit()
            return QuietRules.callsRefused(host.app)
        }
        assertFalse(quiet(now + 30, now + 90))
        assertFalse(quiet(now, now))
        // Wrapping past midnight: all but the next twenty minutes.
        assertTrue(quiet(now + 30, now + 10))
        assertTrue(quiet(now - 30, now + 30))
        ring("555 0100")
        assertEquals(emptyList<Any>(), calls())
        assertEquals(listOf("555 0100" to "rejected"), logged())
        flutter().putBoolean("flutter.quietCalls", false).commit()
        ring("555 0101")
        assertEquals("ringing", calls().single()["state"])
    }

    @Test
    fun aBannedCallerIsRefusedAndAnswered() {
        flutter().putString("flutter.bans", """{"5550100123": "Not now", "123456": "Short"}""").commit()
        ring("+1 555 010 0123")
        assertEquals(emptyList<Any>(), calls())
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId())).lastSentTextMessageParams
        assertEquals("+1 555 010 0123" to "Not now", sms.destinationAddress to sms.text)
        val reply = host.events.single { it.first == TrulyTelephonyPlugin.EVENTS }.second as Map<*, *>
        assertEquals("autoReply" to "banned", reply["kind"] to reply["reason"])
        // Fewer than seven digits never match.
        ring("123456")
        assertEquals("ringing", calls().single()["state"])
    }

    @Test
    fun aCallersSoundSetToNoneSilencesTheRinger() {
        val telecom = host.app.getSystemService(TelecomManager::class.java)
        telecom.addNewIncomingCall(null, Bundle())
        flutter().putString("flutter.sound.call.5550100", "none").commit()
        ring("555 0101")
        assertTrue(shadowOf(telecom).isRinging)
        ring("555 0100")
        assertFalse(shadowOf(telecom).isRinging)
    }

    @Test
    fun callersAreNamedFromTheContacts() {
        host.app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
            put(ContactsContract.PhoneLookup.DISPLAY_NAME, "Ann")
            put("number", "555-0100")
        })
        ring("555 0100")
        assertNull(calls().single()["name"])
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals("Ann", calls().single()["name"])
    }

    @Test
    fun hiddenAndBlockedCallersStayOutOfTheApp() {
        HideBlock.setRule(host.app, "555 0100", "Ann", HideBlock.HIDE, busy = false)
        HideBlock.setRule(host.app, "555 0199", null, HideBlock.BLOCK, busy = false)
        val hidden = ring("555 0100")
        ring("555 0199")
        assertEquals(emptyList<Any>(), calls())
        assertEquals(listOf("hide", "block"), HideBlock.log(host.app).map { it.getString("mode") })
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_CALL_LOG)
        host.telecom.end(hidden, DisconnectCause.MISSED)
        host.settle()
        assertEquals(2, logged().size)
        // The hidden call's row goes once the call log has had time to be written.
        Thread.sleep(2500)
        assertEquals(listOf("555 0199" to "rejected"), logged())
    }
}
