/*
 * Runs the push-to-talk side of the walkie service: preCheckPtt gates a press, one of the two
 * startTransmitting methods switches to TRANSMITTING for a peer or a channel and streams ADPCM
 * frames from audioEngine over wsClient, and handlePttUp tears it all down back to IDLE. Shared UI
 * state lives in WalkieRepository, and every step changes it through copy so other fields survive.
 * The start paths and handlePttUp pair acquireWakeLock/releaseWakeLock,
 * setWalkieInterrupt(true/false) and startTalkTimer/stopTalkTimer, so anything a start path sets
 * up must be undone in handlePttUp.
 */
package com.mellaza.walkie.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.content.ContextCompat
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file is an excerpt of WalkieService: it covers the push-to-talk start and stop
// paths, the pre-transmit checks, a vibration pattern and the talk timer.
// Members used here but declared elsewhere in the class:
//   fun connectWebSocket()
//   private fun sendJson(json: JSONObject)
//   private fun acquireWakeLock()
//   private fun releaseWakeLock()
//   private fun ensureForegroundNotification(contentText: String)
//   private fun updateNotification()
class WalkieService : Service() {

    companion object {
        /**
         * Status text for PowerMode.OFF; it is the first refusal reason preCheckPtt can give.
         */
        private const val POWER_OFF_BLOCK_MSG = "对讲机已关机，请先打开顶部开关"
    }

    private lateinit var prefs: WalkiePreferences
    private lateinit var audioEngine: WalkieAudioEngine
    private lateinit var fmEngine: FmRadioEngine
    private var talkTimerJob: Job? = null
    /**
     * SupervisorJob keeps one failing child from cancelling other jobs on this scope, and the IO
     * dispatcher runs the timer loop off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read inside the capture callback on every frame, so while it is null the safe call silently
     * drops frames.
     */
    @Volatile private var wsClient: RawWebSocketClient? = null

    private lateinit var sfx: RadioSoundEffects

    /** 待定的频道/直呼目标，抬起时优先于当前活动目标使用。 */
    @Volatile private var pendingChannelPtt: String? = null
    /**
     * Both are cleared by every handlePttUp call, even when nothing was being transmitted.
     */
    @Volatile private var pendingDirectPttTarget: String? = null

    // ── 前置校验 ──────────────────────────────────────────────────────

    private fun preCheckPtt(): Boolean {
        // Checks run in a fixed order and only the first failing reason is shown; each failure
        // plays the busy tone and returns false without changing talkState.
        if (prefs.getPowerMode() == PowerMode.OFF) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusMessage = POWER_OFF_BLOCK_MSG) }
            return false
        }
        if (wsClient?.isConnected != true) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusMessage = "未连接到中转服务器，无法发射") }
            // A reconnect is started here, but this press is still refused, so the user must press
            // again once connected.
            connectWebSocket()
            return false
        }
        if (ContextCompat.checkSelfPermission(
                this as Context, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusMessage = "缺少麦克风权限，请先授权") }
            return false
        }
        // Only RECEIVING blocks here; a press while TRANSMITTING or REQUESTING_TX passes this
        // check.
        if (WalkieRepository.state.value.talkState == TalkState.RECEIVING) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusMessage = "正在接收对方发言，请等对方松手后抢麦") }
            return false
        }
        return true
    }

    // ── 实时直呼发射 ──────────────────────────────────────────────────

    private fun startTransmittingDirectAudio(targetPeerId: String) {
        // The notification, FM interrupt, wake lock and start tone are all set up before capture,
        // so a capture failure below must undo them through handlePttUp.
        ensureForegroundNotification("▶ 正在向 $targetPeerId 发射语音...")
        fmEngine.setWalkieInterrupt(true)
        acquireWakeLock()
        sfx.playPttStart()
        // upsertContact returns the updated contact list, which is stored in the same update that
        // switches to TRANSMITTING.
        val contacts = prefs.upsertContact(id = targetPeerId, isChannel = false, onlineStatus = true)
        WalkieRepository.update {
            it.copy(
                talkState = TalkState.TRANSMITTING,
                activePeerId = targetPeerId,
                activeChannelId = null,
                statusMessage = "▶ 正在实时发射 → $targetPeerId",
                contacts = contacts
            )
        }
        // The timer starts before capture, so if capture fails it is started and then reset almost
        // at once.
        startTalkTimer()

        val started = audioEngine.startCapture { adpcmFrame ->
            wsClient?.sendBinary(adpcmFrame)
        }
        // State is already TRANSMITTING here, so handlePttUp runs its full teardown and sends
        // ptt_stop; playTone=false swaps the end tone for the busy tone, and this error text is
        // written after handlePttUp's own status so it is the one left shown.
        if (!started) {
            handlePttUp(playTone = false)
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(statusMessage = "麦克风启动失败，请检查权限或占用")
            }
        }
    }

    /**
     * Same sequence as the direct path with a channel target; listenerCount only picks the status
     * wording, so 0 gives the only-you-online text and 3 gives the broadcast text with 3
     * listeners.
     */
    private fun startTransmittingChannelAudio(channelId: String, listenerCount: Int) {
        ensureForegroundNotification("▶ 正在向频道 $channelId 群讲...")
        fmEngine.setWalkieInterrupt(true)
        acquireWakeLock()
        sfx.playPttStart()
        val contacts = prefs.upsertContact(id = channelId, isChannel = true, onlineStatus = true)
        WalkieRepository.update {
            it.copy(
                talkState = TalkState.TRANSMITTING,
                activePeerId = null,
                activeChannelId = channelId,
                statusMessage = if (listenerCount > 0) "▶ 频道 $channelId 广播中（$listenerCount 人正在收听）" else "▶ 频道 $channelId 发射中（当前仅你在线）",
                contacts = contacts
            )
        }
        startTalkTimer()

        // 启动采集并发送 ADPCM 二进制帧，失败才回滚状态并提示。
        val started = audioEngine.startCapture { adpcmFrame ->
            wsClient?.sendBinary(adpcmFrame)
        }
        if (!started) {
            handlePttUp(playTone = false)
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(statusMessage = "麦克风启动失败，请检查权限或占用")
            }
        }
    }

    // ── PTT 抬起 ──────────────────────────────────────────────────────

    /** @param playTone 为 true 且此前正在发射时播放结束提示音。 */
    private fun handlePttUp(playTone: Boolean = true) {
        // Pending targets win over the active ones in the repository, so a release can stop a
        // press whose target was never recorded as active.
        val peerId = pendingDirectPttTarget ?: WalkieRepository.state.value.activePeerId
        val channelId = pendingChannelPtt ?: WalkieRepository.state.value.activeChannelId
        val wasTransmitting = WalkieRepository.state.value.talkState == TalkState.TRANSMITTING
        val wasRequesting = WalkieRepository.state.value.talkState == TalkState.REQUESTING_TX
        pendingDirectPttTarget = null
        pendingChannelPtt = null
        // Releasing while IDLE or RECEIVING only clears the pending targets, so repeated releases
        // have no further effect.
        if (!wasTransmitting && !wasRequesting) return

        audioEngine.stopCapture()
        fmEngine.setWalkieInterrupt(false)
        stopTalkTimer()
        releaseWakeLock()

        // A channel wins when both are known; channel_ptt_stop carries no target, while ptt_stop
        // names the peer in "to".
        if (channelId != null) {
            sendJson(JSONObject().put("type", "channel_ptt_stop"))
        } else if (peerId != null) {
            sendJson(JSONObject().put("type", "ptt_stop").put("to", peerId))
        }

        // The end tone plays only after a real transmission, not when release came during
        // REQUESTING_TX.
        if (wasTransmitting && playTone) sfx.playPttEnd()

        WalkieRepository.update { current ->
            current.copy(
                talkState = TalkState.IDLE,
                activePeerId = null,
                activeChannelId = null,
                statusMessage = when {
                    // Branch order matters: MUTE power mode wins over the channel standby text,
                    // which needs both CHANNEL talk mode and a joined channel.
                    prefs.getPowerMode() == PowerMode.MUTE -> "静音免打扰 · 发射结束"
                    current.talkMode == TalkMode.CHANNEL && current.joinedChannel != null ->
                        "频道 ${current.joinedChannel} 待机中 · 当前 ${current.channelMemberCount} 人在线"
                    else -> "发射完毕 · 在线待机"
                }
            )
        }
        // Runs after the repository update so the notification reflects the IDLE state.
        updateNotification()
    }

    // ── 呼机震动 ──────────────────────────────────────────────────────
    private fun vibratePagerPattern() {
        try {
            // Android 12 (API 31) and later get the vibrator through VibratorManager; older
            // releases use the deprecated VIBRATOR_SERVICE.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // 震动模式：延迟(0) 振动(90) 停顿(60) 振动(90) 停顿(140) 振动(90) 停顿(60) 振动(90)
            val pattern = longArrayOf(0, 90, 60, 90, 140, 90, 60, 90)
            // Repeat index -1 plays the waveform once; any exception from lookup, cast or vibrate
            // is swallowed by the catch below.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } catch (_: Throwable) {
            // 无震动硬件/权限不足时静默跳过
        }
    }

    // ── 计时器 ────────────────────────────────────────────────────────

    private fun startTalkTimer() {
        // Cancelling the previous job first keeps a single counter running when two transmissions
        // start back to back.
        talkTimerJob?.cancel()
        WalkieRepository.update { it.copy(talkSeconds = 0) }
        talkTimerJob = scope.launch {
            while (true) {
                // The delay comes before the increment, so the first tick lands one second after
                // start; after 3 s talkSeconds reads 3.
                delay(1000L)
                WalkieRepository.update { it.copy(talkSeconds = it.talkSeconds + 1) }
            }
        }
    }

    private fun stopTalkTimer() {
        talkTimerJob?.cancel()
        talkTimerJob = null
        // Resetting to 0 here lets the UI show no elapsed time once the transmission has ended.
        WalkieRepository.update { it.copy(talkSeconds = 0) }
    }

}
