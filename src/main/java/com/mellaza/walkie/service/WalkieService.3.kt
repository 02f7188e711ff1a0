package com.mellaza.walkie.service

import android.app.Service
import android.util.Log
import com.mellaza.walkie.audio.FmRadioEngine
import com.mellaza.walkie.audio.WalkieAudioEngine
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.data.WalkieUiState
import com.mellaza.walkie.net.RawWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns one relay WebSocket at a time and drives reconnect, heartbeat and status polling off it,
 * pushing connection and talk state into WalkieRepository.
 */
class WalkieService : Service() {

    /**
     * SupervisorJob keeps one failed child (reconnect, heartbeat, poll) from cancelling the
     * others; all of them run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var prefs: WalkiePreferences

    private lateinit var audioEngine: WalkieAudioEngine

    private lateinit var fmEngine: FmRadioEngine

    /**
     * Written by connect and disconnect and read from listener callbacks and coroutines; its
     * identity is what marks a callback as coming from the current client.
     */
    @Volatile
    private var wsClient: RawWebSocketClient? = null

    private var reconnectJob: Job? = null

    /**
     * Backoff exponent: reset to 0 on a successful open and bumped once per scheduled reconnect.
     */
    @Volatile
    private var reconnectAttempt = 0

    private var heartbeatJob: Job? = null

    private var statusPollJob: Job? = null

    @Volatile
    private var pendingDirectPttTarget: String? = null

    @Volatile
    private var pendingChannelPtt: String? = null

    private fun connectWebSocket() {
        // With power off, no connection is attempted and nothing in the state changes.
        if (prefs.powerMode == PowerMode.OFF) {
            return
        }
        // Any pending retry and the old client are torn down first, so only one socket is ever
        // live.
        reconnectJob?.cancel()
        disconnectWebSocket()
        val url = prefs.serverUrl.trim()
        if (url.isEmpty()) {
            WalkieRepository.update {
                it.copy(
                    connectionState = ConnectionState.ERROR,
                    statusMessage = "请先在设置中填写中转服务器地址",
                )
            }
            return
        }
        WalkieRepository.update {
            it.copy(
                connectionState = ConnectionState.CONNECTING,
                statusMessage = "正在连接中继频道...",
                lastError = null,
            )
        }
        updateNotification()

        // Declared before assignment so the listener below can compare wsClient against the very
        // client it is attached to.
        lateinit var client: RawWebSocketClient
        client = RawWebSocketClient(
            url,
            object : RawWebSocketClient.Listener {
                // Callbacks from a superseded client are ignored.
                override fun onOpen() {
                    if (wsClient !== client) {
                        return
                    }
                    // A successful open cancels any queued retry and restarts the backoff at 1.5s;
                    // registration is sent before the heartbeat and polling start.
                    reconnectJob?.cancel()
                    reconnectAttempt = 0
                    sendRegister()
                    startHeartbeatAndStatusPolling()
                }

                override fun onTextMessage(text: String) {
                    if (wsClient !== client) {
                        return
                    }
                    handleServerJson(text)
                }

                override fun onBinaryMessage(bytes: ByteArray) {
                    if (wsClient !== client) {
                        return
                    }
                    // Audio is played only while powered ON and in the RECEIVING state; packets
                    // arriving at any other time are dropped.
                    if (prefs.powerMode == PowerMode.ON &&
                        WalkieRepository.state.value.talkState == TalkState.RECEIVING
                    ) {
                        audioEngine.feedAudioPacket(bytes)
                    }
                }

                override fun onClosed(reason: String) {
                    if (wsClient !== client) {
                        return
                    }
                    Log.i("WalkieService", "WebSocket closed: $reason")
                    onSocketLost("连接已断开，重连中...")
                }

                override fun onFailure(error: Throwable) {
                    if (wsClient !== client) {
                        return
                    }
                    Log.w("WalkieService", "WebSocket failure: ${error.message}")
                    onSocketLost("未连上服务器 (${error.message ?: "网络异常"})")
                }
            },
        )
        // Set before connect() so that callbacks fired during connecting already pass the identity
        // check.
        wsClient = client
        client.connect()
    }

    private fun disconnectWebSocket() {
        heartbeatJob?.cancel()
        statusPollJob?.cancel()
        reconnectJob?.cancel()
        val old = wsClient
        // Cleared before close() so the old client's own onClosed callback fails the identity
        // check and does not trigger a reconnect.
        wsClient = null
        old?.close(1000, "Client disconnect")
    }

    /**
     * Audio, timers, wake lock and pending PTT requests are always cleaned up, but the state
     * update and the reconnect happen only when power is not OFF.
     */
    private fun onSocketLost(statusMessage: String) {
        heartbeatJob?.cancel()
        statusPollJob?.cancel()
        stopTalkTimer()
        audioEngine.stopCapture()
        audioEngine.stopPlayback()
        fmEngine.setWalkieInterrupt(false)
        releaseWakeLock()
        pendingDirectPttTarget = null
        pendingChannelPtt = null

        if (prefs.powerMode == PowerMode.OFF) {
            return
        }

        WalkieRepository.update {
            it.copy(
                talkTarget = null,
                talkTimerSeconds = 0,
                connectionState = ConnectionState.OFFLINE,
                talkState = TalkState.IDLE,
                speakerId = null,
                speakerName = null,
                statusMessage = statusMessage,
            )
        }
        updateNotification()
        scheduleReconnect()
    }

    // Exponential backoff: 1.5s doubled per attempt, capped at 20s.
    private fun scheduleReconnect() {
        reconnectJob?.cancel()
        if (prefs.powerMode == PowerMode.OFF) {
            return
        }
        // Attempts 0 through 3 wait 1500, 3000, 6000 and 12000 ms; from attempt 4 on, 1500 × 16 =
        // 24000 is capped to 20000 ms.
        val delayMs = (1500L * (1 shl reconnectAttempt.coerceAtMost(4))).coerceAtMost(20_000L)
        reconnectAttempt += 1
        reconnectJob = scope.launch {
            delay(delayMs)
            // connectWebSocket cancels reconnectJob, which is this coroutine, but it does not
            // suspend afterwards, so the reconnect still completes.
            connectWebSocket()
        }
    }

    private fun startHeartbeatAndStatusPolling() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                // The loop ends once the client is cleared or stops reporting connected, so a
                // stale heartbeat never outlives its socket.
                val client = wsClient ?: break
                if (!client.isConnected) {
                    break
                }
                // The client is checked before the wait, so a ping goes out 20s after the last
                // check.
                delay(20_000)
                val ping = JSONObject()
                ping.put("type", "ping")
                ping.put("ts", System.currentTimeMillis())
                sendJson(ping)
            }
        }
        statusPollJob?.cancel()
        statusPollJob = scope.launch {
            // The first status query waits 600 ms after open, which falls after sendRegister() has
            // been sent; later queries repeat every 8s for as long as the client stays connected.
            delay(600)
            while (isActive) {
                val client = wsClient ?: break
                if (!client.isConnected) {
                    break
                }
                queryTrackedStatuses()
                delay(8_000)
            }
        }
    }
}
