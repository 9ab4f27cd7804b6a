package org.renlebex.truly_dialer

import android.content.Context
import android.speech.tts.TextToSpeech

/** Speaks short texts, such as who is calling, with the platform's text-to-speech. */
object CallAnnouncer {
    private var tts: TextToSpeech? = null
    private var ready = false
    /** Said once the engine is ready. */
    private var waiting: String? = null

    fun say(context: Context, text: String) {
        if (text.isEmpty()) return
        if (ready) return speak(text)
        waiting = text
        if (tts == null) {
            tts = TextToSpeech(context.applicationContext) { status ->
                ready = status == TextToSpeech.SUCCESS
                if (ready) waiting?.let { speak(it) }
                waiting = null
            }
        }
    }

    private fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "announce")
    }
}
