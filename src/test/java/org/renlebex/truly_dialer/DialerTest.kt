package org.renlebex.truly_dialer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.provider.CallLog
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.renlebex.example.Host
import org.renlebex.truly_telephony.TrulyTelephonyPlugin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DialerTest {
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host()
    }

    @Suppress("UNCHECKED_CAST")
    private fun snapshot() = host.invoke("calls") as Map<String, Any?>

    @Suppress("UNCHECKED_CAST")
    private fun call() = (snapshot()["calls"] as List<Map<String, Any?>>).single()

    private fun ring(number: String = "555 0100"): String {
        val line = host.telecom.add(number, incoming = true)
        host.settle()
        return line
    }

    private fun foreground() = shadowOf(host.service).lastForegroundNotification

    @Test
    fun aCallIsAnsweredControlledHungUpAndLogged() {
        ring()
        assertEquals("ringing", call()["state"])
        assertEquals("555 0100", foreground().extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ringing, earpiece", foreground().extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(foreground().fullScreenIntent)
        assertTrue(shadowOf(host.activity).showWhenLocked)
        val id = mapOf("id" to call()["id"])
        host.invoke("answer", id)
        assertEquals("active", call()["state"])
        assertNull(foreground().fullScreenIntent)
        host.invoke("mute", mapOf("on" to true))
        host.invoke("speaker", mapOf("on" to true))
        assertEquals(true, snapshot()["muted"])
        assertEquals("speaker", snapshot()["route"])
        host.invoke("route", mapOf("route" to "earpiece"))
        assertEquals("earpiece", snapshot()["route"])
        host.invoke("hold", id)
        assertEquals("holding", call()["state"])
        host.invoke("unhold", id)
        assertEquals("active", call()["state"])
        host.invoke("dtmf", id + ("digit" to "5#"))
        assertEquals(listOf("playDtmfTone[t1, 5]", "stopDtmfTone[t1]"), host.telecom.asked.filter { "Dtmf" in it })
        host.invoke("hangUp", id)
        assertEquals(emptyList<Any>(), snapshot()["calls"])
        assertTrue(shadowOf(host.service).isForegroundStopped)
        host.invoke("inCallDone")
        assertFalse(shadowOf(host.activity).showWhenLocked)
        // Before API 27, window flags show the screen over the keyguard.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        TrulyDialerPlugin.showOverLockScreen(host.activity, true)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        val locked = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        assertEquals(locked, host.activity.window.attributes.flags and locked)
        val log = host.invoke("callLog") as List<*>
        assertEquals("incoming", (log.single() as Map<*, *>)["type"])
        // The changes reached the calls stream.
        assertTrue(host.events.any { it.first == TrulyDialerPlugin.EVENTS && "state=holding" in it.second.toString() })
    }

    @Test
    fun phoneActionsGoToTheSystem() {
        assertEquals("failed", host.invoke("placeCall", mapOf("number" to " ")))
        assertEquals("ok", host.invoke("placeCall", mapOf("number" to "555 0100#")))
        val telecom = shadowOf(host.app.getSystemService(TelecomManager::class.java))
        assertEquals("555 0100#", telecom.lastOutgoingCall.address.schemeSpecificPart)
        assertEquals("ok", host.invoke("dialVoicemail"))
        assertEquals("voicemail", telecom.lastOutgoingCall.address.scheme)
        assertEquals(Host.NOT_IMPLEMENTED, host.invoke("noSuchMethod"))
        val audio = host.app.getSystemService(AudioManager::class.java)
        assertEquals(true, host.invoke("silenceRinger"))
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING))
        assertEquals(true, host.invoke("unsilenceRinger"))
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING))
        assertNull(host.invoke("askBluetooth"))
        assertEquals(PackageManager.PERMISSION_GRANTED, host.app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT))
        ring()
        host.invoke("reject", mapOf("id" to call()["id"]))
        assertEquals(emptyList<Any>(), snapshot()["calls"])
        assertEquals("rejected", ((host.invoke("callLog") as List<*>).single() as Map<*, *>)["type"])
    }

    @Test
    fun theCallLogIsPagedCountedAndDeleted() {
        for ((number, type, date, duration) in listOf(
            listOf("555 0100", CallLog.Calls.INCOMING_TYPE, 1000L, 60L),
            listOf("555 0101", CallLog.Calls.MISSED_TYPE, 2000L, 0L),
            listOf("555 0102", CallLog.Calls.OUTGOING_TYPE, 3000L, 30L),
        )) {
            host.app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number as String)
                put(CallLog.Calls.TYPE, type as Int)
                put(CallLog.Calls.DATE, date as Long)
                put(CallLog.Calls.DURATION, duration as Long)
            })
        }
        // Nothing granted yet: no prompt with ask false, and the count never asks.
        assertNull(host.invoke("callLog", mapOf("ask" to false)))
        assertNull(host.invoke("receivedCallsSince"))
        val page = host.invoke("callLog", mapOf("limit" to 1, "offset" to 1)) as List<*>
        assertEquals(mapOf("id" to 2L, "number" to "555 0101", "name" to null, "type" to "missed", "date" to 2000L,
            "duration" to 0L), page.single())
        assertEquals(1, host.invoke("receivedCallsSince", mapOf("since" to 1500)))
        assertEquals(listOf(listOf("555 0102", 3000L, 30L)), host.invoke("callTotals", mapOf("since" to 2500)))
        assertEquals(true, host.invoke("deleteCall", mapOf("logId" to 1)))
        assertEquals(false, host.invoke("deleteCall", mapOf("logId" to 1)))
        assertEquals(2, (host.invoke("callLog") as List<*>).size)
        // Without the dialer role the log is not read.
        shadowOf(host.app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("other")
        assertNull(host.invoke("callLog"))
        assertEquals(false, host.invoke("deleteCall", mapOf("logId" to 2)))
    }

    @Test
    fun aMissedCallIsNotifiedUntilTheAppIsSeen() {
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val line = ring()
        host.telecom.end(line, DisconnectCause.MISSED)
        host.settle()
        val notes = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        assertEquals("555 0100", notes.getNotification(CallNotifications.MISSED_ID)
            .extras.getString(Notification.EXTRA_TEXT))
        assertTrue(host.events.contains(TrulyTelephonyPlugin.EVENTS to mapOf("kind" to "missedCall", "number" to "555 0100")))
        host.screen.pause().resume()
        assertNull(notes.getNotification(CallNotifications.MISSED_ID))
    }

    @Test
    fun theOverlayTakesARingingCallWhenTheScreenLeaves() {
        assertEquals(mapOf("available" to true, "allowed" to false, "on" to false), host.invoke("callOverlay"))
        host.invoke("setCallOverlay")
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(mapOf("available" to true, "allowed" to true, "on" to true), host.invoke("callOverlay"))
        ring()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(host.app.getSystemService(WindowManager::class.java))
        val screenOnly = windows.views.size
        host.invoke("minimizeCall", mapOf("id" to call()["id"]))
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)
        val overlay = windows.views.last() as ViewGroup
        val buttons = overlay.getChildAt(1) as ViewGroup
        assertEquals("Answer", (buttons.getChildAt(0) as Button).text)
        buttons.getChildAt(0).performClick()
        host.settle()
        assertEquals("active", call()["state"])
        assertEquals(screenOnly, windows.views.size)
        host.invoke("openOverlaySettings")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.started.last().action)
    }

    @Test
    fun announceSpeaks() {
        host.invoke("announce", mapOf("text" to "Call from Ann"))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(tts.lastSpokenText)
        // Said once the engine is ready, then at once.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Call from Ann", tts.lastSpokenText)
        host.invoke("announce", mapOf("text" to "Call from Bob"))
        assertEquals("Call from Bob", tts.lastSpokenText)
    }
}
