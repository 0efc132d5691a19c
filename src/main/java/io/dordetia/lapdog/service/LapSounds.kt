package io.dordetia.lapdog.service

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A short generated tone on every lap, when turned on (the choice is kept in the app's preferences). */
object LapSounds {
    private const val TAG = "LapSounds"
    private const val KEY = "lap_sound"

    private var prefs: SharedPreferences? = null
    private var app: Context? = null
    private var tone: ToneGenerator? = null

    private val _enabled = MutableStateFlow(true)
    val enabled: StateFlow<Boolean> = _enabled

    /** Loads the saved choice; runs once per application (process). */
    @Synchronized
    fun init(context: Context) {
        if (app === context.applicationContext) return
        app = context.applicationContext
        prefs = context.applicationContext.getSharedPreferences("app", Context.MODE_PRIVATE)
            .also { _enabled.value = it.getBoolean(KEY, true) }
        tone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    }

    fun setEnabled(on: Boolean) {
        _enabled.value = on
        prefs?.edit()?.putBoolean(KEY, on)?.apply()
    }

    fun play() {
        if (!_enabled.value) return
        Log.i(TAG, "play")
        tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 150)
    }
}
