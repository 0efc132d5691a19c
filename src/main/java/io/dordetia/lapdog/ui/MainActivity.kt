package io.dordetia.lapdog.ui

import android.Manifest
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.toArgb
import io.dordetia.lapdog.service.HeatStore
import io.dordetia.lapdog.service.LapRepository
import io.dordetia.lapdog.service.LapService
import io.dordetia.lapdog.service.LapSounds
import io.dordetia.lapdog.sync.WebApi
import io.dordetia.lapdog.sync.WebSync
import io.dordetia.lapdog.ui.theme.Hud
import io.dordetia.lapdog.update.AppUpdates
import io.dordetia.lapdog.update.TimerFirmware

class MainActivity : ComponentActivity() {

    // Set once the permission request has answered; from then on the service is started on every start.
    private var listening = false
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { listening = true; LapService.start(this) }

    override fun onStart() {
        super.onStart()
        LapRepository.setAppVisible(true)
        if (listening) LapService.start(this)
    }

    override fun onStop() {
        // A configuration change stops the activity to recreate it: the user is not leaving.
        if (!isChangingConfigurations) LapRepository.setAppVisible(false)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark system bars in the app's background colour.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Hud.bg.toArgb()),
            navigationBarStyle = SystemBarStyle.dark(Hud.bg.toArgb()),
        )
        super.onCreate(savedInstanceState)
        HeatStore.init(applicationContext)
        LapSounds.init(applicationContext)
        // The servers' bases are taken from the launch extras in a debuggable build only: this
        // activity is exported, so any other app can start it with extras of its own.
        val extras = intent?.takeIf { applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 }
        // The sync API base, overridable through an intent extra; read when WebSync builds its client.
        extras?.getStringExtra("sync_base")?.let { WebApi.base = it }
        WebSync.init(applicationContext)
        extras?.getStringExtra("updates_base")?.let { AppUpdates.setBase(it) }
        AppUpdates.start(applicationContext)
        TimerFirmware.init(applicationContext)
        // The firmware feed base, overridable through an intent extra.
        extras?.getStringExtra("firmware_base")?.let { TimerFirmware.setBase(it) }
        TimerFirmware.start(applicationContext)
        requestPermissions.launch(neededPermissions())
        setContent { LapDogApp() }
    }

    private fun neededPermissions(): Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            // POST_NOTIFICATIONS is a runtime permission from Android 13.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> arrayOf(Manifest.permission.BLUETOOTH_SCAN)
        else -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
