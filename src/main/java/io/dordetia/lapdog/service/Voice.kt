package io.dordetia.lapdog.service

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Spoken prompts through the phone's text-to-speech engine. When it can't speak (no engine, or no
 * voice for the phone's language) a short tone stands in for each line.
 */
object Voice {
    private const val TAG = "Voice"

    enum class Status {
        STARTING,       // the engine hasn't answered yet
        READY,
        NO_VOICE_DATA,  // an engine, but no voice for the language
        NO_ENGINE,
    }

    private val _status = MutableStateFlow(Status.STARTING)
    val status: StateFlow<Status> = _status

    private var tts: TextToSpeech? = null
    private var app: Context? = null
    private val tone by lazy { ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME) }

    /** Binds the engine once per application (process); [status] follows when it answers. */
    @Synchronized
    fun init(ctx: Context) {
        if (app === ctx.applicationContext) return
        app = ctx.applicationContext
        tts = TextToSpeech(app) { result ->
            _status.value = when {
                result != TextToSpeech.SUCCESS -> Status.NO_ENGINE
                // LANG_MISSING_DATA and LANG_NOT_SUPPORTED are both below zero.
                (tts?.setLanguage(Locale.getDefault()) ?: -1) < 0 -> Status.NO_VOICE_DATA
                else -> Status.READY
            }
        }
    }

    /** Speaks [text], cutting off what is being said when [interrupt], else after it. */
    fun say(text: String, interrupt: Boolean) {
        val engine = tts
        if (engine != null && _status.value == Status.READY) {
            Log.i(TAG, text)
            engine.speak(text, if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, null)
        } else {
            Log.i(TAG, "(tone) $text")
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
        }
    }

    /** Opens the engine's page for installing a voice. */
    fun installIntent(): Intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
}
