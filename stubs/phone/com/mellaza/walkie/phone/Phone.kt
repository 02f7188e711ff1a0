/*
 * Stand-in for the phone (a device can't be had here): it runs the app under Robolectric the way
 * Android would. It launches MainActivity, grants (or denies) the permissions the app asks for,
 * hands every intent the app starts to WalkieService (created at the first intent, each intent to
 * onStartCommand, destroyed when it stops itself and created again for the next one), idles the
 * main looper, and renders the activity's Compose content to a PNG. PhoneStart is the start; the
 * tests drive the app through the same phone.
 */
package com.mellaza.walkie.phone

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.mellaza.walkie.MainActivity
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.data.WalkieUiState
import com.mellaza.walkie.service.WalkieService
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

class Phone(serverUrl: String) {
    val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activityController: ActivityController<MainActivity>
    val activity: MainActivity get() = activityController.get()
    private var serviceController: ServiceController<WalkieService>? = null
    val service: WalkieService? get() = serviceController?.get()
    private var startId = 0
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null

    /** What the user answers when the app asks for permissions. */
    var grantPermissions = true

    /** What the microphone hears: sample n at 16 kHz (silence unless a test speaks). */
    @Volatile var microphone: (Long) -> Short = { 0 }
    private var heard = 0L
    private var clock = System.currentTimeMillis()

    init {
        // The microphone delivers samples in real time, as a device's does.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                    Thread.sleep(size * 1000L / MIC_RATE)
                    for (i in 0 until size) buffer[offset + i] = microphone(heard++)
                    return size
                }
            }
        }
        // Every stream the FM radio opens plays, as if the network served it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // The repository is a process-wide object: a fresh phone starts from a fresh state.
        WalkieRepository.update { WalkieUiState() }
        app.getSharedPreferences("mellaza_walkie_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", serverUrl).commit()
    }

    fun launch(): MainActivity {
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        return activity
    }

    /** Runs the phone until [done] holds or [timeoutMs] passes, and tells whether it held. */
    fun pump(timeoutMs: Long = 0, done: () -> Boolean = { true }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    private fun step() {
        // The main looper's clock keeps pace with real time, so delayed posts come due.
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        answerPermissionRequest()
        while (true) {
            deliver(shadowOf(app).nextStartedService ?: break)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun answerPermissionRequest() {
        if (!::activityController.isInitialized) return
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answeredRequest) return
        answeredRequest = request
        val permissions = request.requestedPermissions
        val result = if (grantPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        if (grantPermissions) shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    /** Hands one intent to WalkieService, as Android does for startService. */
    fun deliver(intent: Intent) {
        val controller = serviceController
            ?: Robolectric.buildService(WalkieService::class.java).create().also { serviceController = it }
        controller.withIntent(intent).startCommand(0, ++startId)
        if (shadowOf(controller.get()).isStoppedBySelf) stopService()
    }

    fun stopService() {
        serviceController?.destroy()
        serviceController = null
    }

    /** Ends the service and the activity, as when the phone is switched off. */
    fun shutdown() {
        stopService()
        if (::activityController.isInitialized) activityController.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Renders the activity's Compose content, as the screen shows it, to a PNG file. */
    fun render(file: File, width: Int = 1080, height: Int = 2340): File {
        val content = checkNotNull(activity.composeContent) { "MainActivity set no content" }
        val scene = ImageComposeScene(width, height, Density(2.75f)) { content() }
        try {
            val png = checkNotNull(scene.render().encodeToData(EncodedImageFormat.PNG))
            file.parentFile?.mkdirs()
            file.writeBytes(png.bytes)
        } finally {
            scene.close()
        }
        return file
    }

    private companion object {
        const val MIC_RATE = 16_000
    }
}
