/*
 * Runs the walkie-talkie's background work and keeps the shared `WalkieRepository` state in step
 * with the saved preferences. Handlers first write the change to `prefs`, then publish a copied
 * snapshot through `WalkieRepository.update`. The power mode gates everything: while it is OFF,
 * the FM handlers refuse to act, and `applyPowerMode` either tears the radio down or brings the
 * WebSocket link back. `onDestroy` frees the engines and cancels the coroutine scope last.
 */
package com.mellaza.walkie.service

import android.app.Service
import com.mellaza.walkie.audio.FmRadioEngine
import com.mellaza.walkie.audio.RadioSoundEffects
import com.mellaza.walkie.audio.WalkieAudioEngine
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.net.RawWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

class WalkieService : Service() {

    /**
     * `SupervisorJob` keeps one failing child coroutine from cancelling the others, and
     * `Dispatchers.IO` runs them off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile
    private var wsClient: RawWebSocketClient? = null
    /**
     * These `lateinit` engines must be assigned before any handler or `onDestroy` runs, because
     * reading one earlier throws `UninitializedPropertyAccessException`.
     */
    private lateinit var audioEngine: WalkieAudioEngine
    private lateinit var fmEngine: FmRadioEngine
    private lateinit var prefs: WalkiePreferences
    private lateinit var sfx: RadioSoundEffects

    /**
     * The network callback is unregistered and the socket closed before the engines are released,
     * and the scope is cancelled only at the end.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterNetworkCallback()
        disconnectWebSocket()
        fmEngine.release()
        audioEngine.release()
        sfx.shutdown()
        releaseWakeLock()
        scope.cancel()
    }

    /**
     * Reads every persisted value and publishes them as a single state copy.
     */
    private fun syncPreferencesToState() {
        val myId = prefs.myId
        val talkMode = prefs.talkMode
        // FM is not a walkie mode; a 4-character channel id means the last walkie mode was CHANNEL
        val lastWalkieMode = if (talkMode == TalkMode.FM) {
            if (prefs.channelId.length == 4) TalkMode.CHANNEL else TalkMode.DIRECT
        } else talkMode
        val targetId = prefs.targetId
        val channelId = prefs.channelId
        val contacts = prefs.loadContacts()
        val pagerMsgs = prefs.loadPagerMessages()
        // Only incoming messages that have not been read are counted.
        val unread = pagerMsgs.count { m -> m.isIncoming && !m.isRead }
        val allFm = prefs.loadAllFmStations()
        val favFm = prefs.loadFmFavoriteIds()
        // Falls back to the first station when the saved id matches none, and throws if the
        // station list is empty.
        val curFm = allFm.firstOrNull { s -> s.id == prefs.lastFmStationId } ?: allFm.first()
        WalkieRepository.update {
            it.copy(
                myId = myId, talkMode = talkMode, lastWalkieMode = lastWalkieMode,
                targetId = targetId, channelId = channelId,
                powerMode = prefs.powerMode,
                serverUrl = prefs.serverUrl, accessKey = prefs.accessKey,
                sfxEnabled = prefs.sfxEnabled, voiceFilterEnabled = prefs.voiceFilterEnabled,
                lcdTheme = prefs.lcdTheme,
                contacts = contacts,
                pagerMessages = pagerMsgs,
                pagerUnreadCount = unread,
                fmStations = allFm,
                fmFavoriteIds = favFm,
                fmCurrentStation = curFm,
            )
        }
    }

    // ================== FM handlers ==================

    private fun handleFmSelect(stationId: String, autoPlay: Boolean) {
        // Powered off: plays a busy tone and shows a status message, and nothing is saved.
        if (prefs.powerMode == PowerMode.OFF) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusMessage = "对讲机已关机，请先打开顶部开关") }
            return
        }
        val stations = prefs.loadAllFmStations()
        // An unknown station id returns silently and leaves both `prefs` and state unchanged.
        val station = stations.firstOrNull { it.id == stationId } ?: return
        prefs.lastFmStationId = station.id
        WalkieRepository.update {
            it.copy(fmStations = stations, fmCurrentStation = station)
        }
        if (autoPlay) fmEngine.tuneAndPlay(station, interrupt = true)
    }

    private fun handleFmToggle() {
        if (prefs.powerMode == PowerMode.OFF) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusMessage = "对讲机已关机，请先打开顶部开关") }
            return
        }
        // Playing and buffering both count as on, so a toggle during buffering stops playback.
        if (fmEngine.isPlayingOrBuffering()) {
            fmEngine.stop()
        } else {
            val current = WalkieRepository.state.value.fmCurrentStation
            fmEngine.tuneAndPlay(current, interrupt = true)
        }
    }

    private fun handleFmStep(delta: Int) {
        // Unlike select and toggle, stepping while powered off gives no tone or message.
        if (prefs.powerMode == PowerMode.OFF) return
        val stations = prefs.loadAllFmStations()
        if (stations.isEmpty()) return
        val currentId = WalkieRepository.state.value.fmCurrentStation.id
        // If the current station is missing from the list, `indexOfFirst` returns -1, and this
        // clamps it to 0.
        val idx = stations.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        val n = stations.size
        // Kotlin's `%` keeps the sign, so adding `n` wraps negatives: with n=5, idx=0 and
        // delta=-1, (-1+5)%5 = 4, the last station.
        val nextIdx = ((idx + delta) % n + n) % n
        val next = stations[nextIdx]
        prefs.lastFmStationId = next.id
        WalkieRepository.update {
            it.copy(fmStations = stations, fmCurrentStation = next)
        }
        fmEngine.tuneAndPlay(next, interrupt = true)
    }

    // ================== Power mode ==================

    private fun applyPowerMode(mode: PowerMode) {
        // The new mode is persisted and published before any side effect runs.
        prefs.powerMode = mode
        WalkieRepository.update { it.copy(powerMode = mode) }

        when (mode) {
            PowerMode.OFF -> {
                // Releases push-to-talk without its tone, so powering off stays silent.
                handlePttUp(playTone = false)
                audioEngine.stopPlayback()
                fmEngine.stop()
                disconnectWebSocket()
                WalkieRepository.update { stateAfterPowerOff(it) }
                // `stopSelf` ends the service, which leads to `onDestroy` and its cleanup.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            PowerMode.MUTE -> {
                audioEngine.stopPlayback()
                fmEngine.setWalkieInterrupt(false)
                // The talk state, timer and wake lock are cleared only when audio was being
                // received.
                if (WalkieRepository.state.value.talkState == TalkState.RECEIVING) {
                    WalkieRepository.update { stateTalkCleared(it) }
                    stopTalkTimer(); releaseWakeLock()
                }
                // A connected client is told the new mode, and otherwise a connection is opened.
                if (wsClient?.isConnected() == true) {
                    sendJson(JSONObject().apply { put("type", "set_mode"); put("mode", "mute") })
                } else connectWebSocket()
                WalkieRepository.update { stateMuted(it) }
                updateNotification()
            }
            PowerMode.ON -> {
                if (wsClient?.isConnected() == true) {
                    sendJson(JSONObject().apply { put("type", "set_mode"); put("mode", "on") })
                    // `stateOn` is applied here only when the client is already connected.
                    WalkieRepository.update { stateOn(it) }
                } else connectWebSocket()
                updateNotification()
            }
        }
    }

}
