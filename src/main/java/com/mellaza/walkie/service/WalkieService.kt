/*
 * Runs the walkie-talkie as a started-only foreground service that is driven entirely by intent
 * actions. onCreate builds the preferences, sound effects, voice engine and FM engine, and the
 * engines report level and playback changes into WalkieRepository. onStartCommand first applies
 * power-mode changes, then refreshes the foreground notification, then sends each action to its
 * handler. Coroutine jobs, wake locks and the socket client are fields shared across those
 * handlers.
 */
package com.mellaza.walkie.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mellaza.walkie.MainActivity
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.audio.FmRadioEngine
import com.mellaza.walkie.audio.RadioSoundEffects
import com.mellaza.walkie.audio.WalkieAudioEngine
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.ContactEntry
import com.mellaza.walkie.data.IdChangeFeedback
import com.mellaza.walkie.data.PagerMessage
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.data.WalkieUiState
import com.mellaza.walkie.net.RawWebSocketClient
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class WalkieService : Service() {

    /**
     * The ACTION_ strings and EXTRA_ keys make up the intent protocol that callers use to drive
     * the service; each action is read in onStartCommand.
     */
    companion object {
        private const val TAG = "WalkieService"
        private const val NOTIFY_ID = 10086
        private const val CHANNEL_ID = "mellaza_walkie_channel"
        /**
         * The pager alert has its own ID and channel, so cancelPagerAlertNotification can remove
         * it without touching the ongoing service notification.
         */
        private const val PAGER_NOTIFY_ID = 10087 // 来信通知专属 ID
        private const val PAGER_ALERT_CHANNEL_ID = "mellaza_pager_alert_channel"

        const val ACTION_START = "com.mellaza.walkie.action.START"
        const val ACTION_PTT_DOWN = "com.mellaza.walkie.action.PTT_DOWN"
        const val ACTION_PTT_UP = "com.mellaza.walkie.action.PTT_UP"
        const val ACTION_JOIN_CHANNEL = "com.mellaza.walkie.action.JOIN_CHANNEL"
        const val ACTION_CHANGE_MY_ID = "com.mellaza.walkie.action.CHANGE_MY_ID"
        const val ACTION_SEND_PAGER = "com.mellaza.walkie.action.SEND_PAGER"
        const val ACTION_UPDATE_SETTINGS = "com.mellaza.walkie.action.UPDATE_SETTINGS"
        const val ACTION_RECONNECT = "com.mellaza.walkie.action.RECONNECT"
        const val ACTION_MARK_PAGER_READ = "com.mellaza.walkie.action.MARK_PAGER_READ"
        const val ACTION_LEAVE_CHANNEL = "com.mellaza.walkie.action.LEAVE_CHANNEL"
        const val ACTION_QUERY_STATUS = "com.mellaza.walkie.action.QUERY_STATUS"
        const val ACTION_FM_SELECT = "com.mellaza.walkie.action.FM_SELECT"
        const val ACTION_FM_TOGGLE = "com.mellaza.walkie.action.FM_TOGGLE"
        const val ACTION_FM_STEP = "com.mellaza.walkie.action.FM_STEP"
        const val ACTION_FM_STOP = "com.mellaza.walkie.action.FM_STOP"
        const val ACTION_KEY_CLICK = "com.mellaza.walkie.action.KEY_CLICK"
        const val ACTION_SET_POWER_MODE = "com.mellaza.walkie.action.SET_POWER_MODE"
        const val EXTRA_CHANNEL_ID = "extra_channel_id"
        const val EXTRA_TARGET_ID = "extra_target_id"
        const val EXTRA_IS_CHANNEL = "extra_is_channel"
        const val EXTRA_NEW_ID = "extra_new_id"
        const val EXTRA_PAGER_TEXT = "extra_pager_text"
        const val EXTRA_FM_STATION_ID = "extra_fm_station_id"
        const val EXTRA_FM_AUTOPLAY = "extra_fm_autoplay"
        const val EXTRA_FM_STEP_DELTA = "extra_fm_step_delta"
        const val EXTRA_POWER_MODE = "extra_power_mode"
        /**
         * Status text for PowerMode.OFF; it is the first refusal reason preCheckPtt can give.
         */
        private const val POWER_OFF_BLOCK_MSG = "对讲机已关机，请先打开顶部开关"

        /**
         * The extras lambda runs on the intent before it is sent. START, SET_POWER_MODE and
         * RECONNECT always use startForegroundService, which on O and later obliges the service to
         * call startForeground soon after. Other actions try startService first, and fall back to
         * a foreground start when a background start throws IllegalStateException.
         */
        fun sendAction(context: Context, action: String, extras: (Intent.() -> Unit)? = null) {
            val intent = Intent(context, WalkieService::class.java).apply {
                this.action = action
                extras?.invoke(this)
            }
            // 这些动作需以前台服务方式启动，其余先尝试普通启动
            if (action == ACTION_START || action == ACTION_SET_POWER_MODE || action == ACTION_RECONNECT) {
                ContextCompat.startForegroundService(context, intent)
            } else {
                try {
                    context.startService(intent)
                } catch (_: IllegalStateException) {
                    ContextCompat.startForegroundService(context, intent)
                }
            }
        }
    }

    /**
     * SupervisorJob keeps a failing child coroutine (heartbeat, reconnect, polling) from
     * cancelling the others; the IO dispatcher suits network and disk work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the persisted ID, talk mode, channel, power mode, contacts and pager history. Several
     * handlers write to it and then copy the list it returns into the repository state.
     */
    lateinit var prefs: WalkiePreferences

    /**
     * Volatile because it is read and replaced from several threads; null means no live
     * connection, and ACTION_START only connects in that case.
     */
    @Volatile
    private var wsClient: RawWebSocketClient? = null
    /**
     * These `lateinit` engines must be assigned before any handler or `onDestroy` runs, because
     * reading one earlier throws `UninitializedPropertyAccessException`.
     */
    private lateinit var audioEngine: WalkieAudioEngine
    private lateinit var fmEngine: FmRadioEngine
    private lateinit var sfx: RadioSoundEffects
    private var wakeLock: PowerManager.WakeLock? = null
    private var pagerWakeLock: PowerManager.WakeLock? = null

    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    private var statusPollJob: Job? = null
    private var talkTimerJob: Job? = null

    private var connectivityManager: ConnectivityManager? = null
    /**
     * Stored so that unregisterNetworkCallback can pass back the exact instance that was
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Reset to 0 by ACTION_RECONNECT, so a manual reconnect starts its attempt count afresh.
     */
    @Volatile
    private var reconnectAttempt = 0

    /**
     * Direct target awaiting a ptt_granted. Volatile makes writes from one thread visible to
     * others without locking. An incoming call, a rejection or an interruption clears it, so a
     * grant that arrives late gets a stop instead of starting transmission.
     */
    @Volatile private var pendingDirectPttTarget: String? = null
    /**
     * Channel awaiting a ptt_granted. It follows the same clearing rules as
     * pendingDirectPttTarget.
     */
    @Volatile private var pendingChannelPtt: String? = null

    /**
     * Outgoing pagers keyed by msg_id. pager_sent and pager_rejected remove their entries. Message
     * text is available only from this map, so an acknowledgement for an unknown ID adds nothing
     * to history.
     */
    private val pendingOutgoingPagers = ConcurrentHashMap<String, PendingPager>()

    private data class PendingPager(
        val target: String,
        val text: String,
        val isChannel: Boolean
    )

    /**
     * Binding is refused, so every interaction has to arrive as a start intent.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = WalkiePreferences(this)
        sfx = RadioSoundEffects(this).also { it.isEnabled = prefs.sfxEnabled }
        // The level callback copies each audio level into the shared repository state for
        // observers.
        audioEngine = WalkieAudioEngine(this, sfx) { level ->
            WalkieRepository.update { it.copy(audioLevel = level) }
        }.also {
            it.isVoiceFilterEnabled = prefs.voiceFilterEnabled
            it.isSfxEnabled = prefs.sfxEnabled
        }
        // Each FM state change goes into the repository and also rebuilds the notification text.
        fmEngine = FmRadioEngine(this, sfx, scope) { state, message ->
            WalkieRepository.update { it.copy(fmPlayState = state, fmStatusText = message) }
            updateNotification()
        }
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // With reference counting off, a single release frees the lock no matter how many times it
        // was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MellaZa::WalkieActiveWakeLock")
            .apply { setReferenceCounted(false) }
        pagerWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MellaZa::PagerAlertWakeLock")
            .apply { setReferenceCounted(false) }
        createNotificationChannel()
        // Runs after prefs and the engines are assigned, because the lateinit fields must be set
        // before any onStartCommand handler reads them.
        syncPreferencesToState()
        registerNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as delivered when the system restarts a START_STICKY service, is handled
        // as ACTION_START.
        val action = intent?.action ?: ACTION_START

        // Power mode is applied before the OFF check below, so that check sees the new mode;
        // switching to OFF returns without posting any notification.
        if (action == ACTION_SET_POWER_MODE) {
            val mode = PowerMode.fromName(intent?.getStringExtra(EXTRA_POWER_MODE))
            applyPowerMode(mode)
            if (mode == PowerMode.OFF) return START_NOT_STICKY
        }

        // The mode is read again from prefs, so it reflects any change applyPowerMode just made.
        val mode = prefs.powerMode
        // Only a plain start is refused while OFF; other actions still fall through to the
        // handlers below.
        if (mode == PowerMode.OFF && action == ACTION_START) {
            // A service started for the foreground must call startForeground, so the notification
            // is posted and then removed at once before the service stops.
            ensureForegroundNotification("对讲机已关机")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // Every remaining action refreshes the foreground notification first.
        ensureForegroundNotification(buildNotificationText())
        when (action) {
            ACTION_START -> if (wsClient == null) connectWebSocket()
            ACTION_PTT_DOWN -> {
                // A missing extra means a direct call; the channel path is taken only when the
                // flag is explicitly true.
                val isChannel = intent?.getBooleanExtra(EXTRA_IS_CHANNEL, false) ?: false
                if (isChannel) {
                    // Without an explicit channel the stored one is used, and the same fallback
                    // applies to targetId below.
                    val targetChannel = intent?.getStringExtra(EXTRA_CHANNEL_ID) ?: prefs.channelId
                    handleChannelPttDown(targetChannel)
                } else {
                    val targetId = intent?.getStringExtra(EXTRA_TARGET_ID) ?: prefs.targetId
                    handleDirectPttDown(targetId)
                }
            }
            ACTION_PTT_UP -> handlePttUp()
            // Keeps only digits and at most four of them, for example "12a345" becomes "1234";
            // input with no digits becomes an empty string.
            ACTION_JOIN_CHANNEL -> handleJoinChannel(intent?.getStringExtra(EXTRA_CHANNEL_ID).orEmpty().filter { it.isDigit() }.take(4))
            ACTION_LEAVE_CHANNEL -> handleLeaveChannel()
            ACTION_CHANGE_MY_ID -> handleChangeMyId(intent?.getStringExtra(EXTRA_NEW_ID).orEmpty().trim())
            ACTION_SEND_PAGER -> handleSendPager(
                intent?.getStringExtra(EXTRA_TARGET_ID).orEmpty().trim(),
                intent?.getStringExtra(EXTRA_PAGER_TEXT).orEmpty().trim(),
                intent?.getBooleanExtra(EXTRA_IS_CHANNEL, false) ?: false,
            )
            // Autoplay defaults to true when the extra is absent.
            ACTION_FM_SELECT -> handleFmSelect(
                intent?.getStringExtra(EXTRA_FM_STATION_ID).orEmpty(),
                intent?.getBooleanExtra(EXTRA_FM_AUTOPLAY, true) ?: true,
            )
            ACTION_FM_TOGGLE -> handleFmToggle()
            // A missing delta steps by 1.
            ACTION_FM_STEP -> handleFmStep(intent?.getIntExtra(EXTRA_FM_STEP_DELTA, 1) ?: 1)
            ACTION_FM_STOP -> fmEngine.stop()
            // Pushes the saved settings into the repository and the running audio components
            // without reconnecting.
            ACTION_UPDATE_SETTINGS -> {
                syncPreferencesToState()
                sfx.isEnabled = prefs.sfxEnabled
                audioEngine.isSfxEnabled = prefs.sfxEnabled
                audioEngine.isVoiceFilterEnabled = prefs.voiceFilterEnabled
            }
            // The current client is disconnected before the new connection is made, so two clients
            // are never open together; no new connection is made while powered OFF.
            ACTION_RECONNECT -> {
                syncPreferencesToState()
                reconnectAttempt = 0
                disconnectWebSocket()
                if (prefs.powerMode != PowerMode.OFF) connectWebSocket()
            }
            ACTION_KEY_CLICK -> sfx.playKeyClick()
            ACTION_MARK_PAGER_READ -> {
                // Marks every stored message read and returns the updated list, which replaces the
                // repository copy with the unread count set to zero.
                val latest = prefs.markAllPagerMessagesRead()
                WalkieRepository.update { it.copy(pagerMessages = latest, unreadPagerCount = 0) }
                cancelPagerAlertNotification()
                updateNotification()
            }
            ACTION_QUERY_STATUS -> queryTrackedStatuses()
        }
        // START_STICKY has the system recreate the service after it is killed, and that restart
        // comes back with a null intent treated as ACTION_START.
        return START_STICKY
    }

    /*
     * Runs the walkie-talkie's background work and keeps the shared `WalkieRepository` state in step
     * with the saved preferences. Handlers first write the change to `prefs`, then publish a copied
     * snapshot through `WalkieRepository.update`. The power mode gates everything: while it is OFF,
     * the FM handlers refuse to act, and `applyPowerMode` either tears the radio down or brings the
     * WebSocket link back. `onDestroy` frees the engines and cancels the coroutine scope last.
     */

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
        // fmEngine.release() re-posts the ongoing notification through its state callback, so it is
        // removed again here; otherwise it outlives the service (e.g. after powering off).
        runCatching { getSystemService(NotificationManager::class.java)?.cancel(NOTIFY_ID) }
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
                unreadPagerCount = unread,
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
            WalkieRepository.update { it.copy(statusBanner = POWER_OFF_BLOCK_MSG) }
            return
        }
        val stations = prefs.loadAllFmStations()
        // An unknown station id returns silently and leaves both `prefs` and state unchanged.
        val station = stations.firstOrNull { it.id == stationId } ?: return
        prefs.lastFmStationId = station.id
        WalkieRepository.update {
            it.copy(fmStations = stations, fmCurrentStation = station)
        }
        if (autoPlay) fmEngine.tuneAndPlay(station, playStatic = true)
    }

    private fun handleFmToggle() {
        if (prefs.powerMode == PowerMode.OFF) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusBanner = POWER_OFF_BLOCK_MSG) }
            return
        }
        // Playing and buffering both count as on, so a toggle during buffering stops playback.
        if (fmEngine.isPlayingOrBuffering) {
            fmEngine.stop()
        } else {
            val current = WalkieRepository.state.value.fmCurrentStation
            fmEngine.tuneAndPlay(current, playStatic = true)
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
        fmEngine.tuneAndPlay(next, playStatic = true)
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
                if (wsClient?.isConnected == true) {
                    sendJson(JSONObject().apply { put("type", "set_mode"); put("mode", "mute") })
                } else connectWebSocket()
                WalkieRepository.update { stateMuted(it) }
                updateNotification()
            }
            PowerMode.ON -> {
                if (wsClient?.isConnected == true) {
                    sendJson(JSONObject().apply { put("type", "set_mode"); put("mode", "on") })
                    // `stateOn` is applied here only when the client is already connected.
                    WalkieRepository.update { stateOn(it) }
                } else connectWebSocket()
                updateNotification()
            }
        }
    }

    /*
     * Owns one relay WebSocket at a time and drives reconnect, heartbeat and status polling off it,
     * pushing connection and talk state into WalkieRepository.
     */

    fun connectWebSocket() {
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
                    statusBanner = "请先在设置中填写中转服务器地址",
                )
            }
            return
        }
        WalkieRepository.update {
            it.copy(
                connectionState = ConnectionState.CONNECTING,
                statusBanner = "正在连接中继频道...",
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
                    Log.i(TAG, "WebSocket closed: $reason")
                    onSocketLost("连接已断开，重连中...")
                }

                override fun onFailure(error: Throwable) {
                    if (wsClient !== client) {
                        return
                    }
                    Log.w(TAG, "WebSocket failure: ${error.message}")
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
                activeChannelId = null,
                talkSeconds = 0,
                connectionState = ConnectionState.OFFLINE,
                talkState = TalkState.IDLE,
                activePeerId = null,
                statusBanner = statusMessage,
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

    /*
     * An Android service that turns walkie actions into JSON messages over a raw WebSocket client.
     * Those actions are registering, status queries, joining and leaving channels, changing the
     * device's own number and sending pager text. Each handler checks its input and connectivity and
     * updates the preferences and/or the shared WalkieRepository state. It sends only when a client
     * exists and reports connected. Failed checks play a busy tone and put a message into repository
     * state. Outgoing pagers are recorded in a concurrent map under a random id that also travels in
     * the message.
     */

    private fun sendRegister() {
        sendJson(
            JSONObject().apply {
                put("type", "register")
                put("id", prefs.myId)
                put("token", prefs.deviceToken)
                put("mode", prefs.powerMode.wireValue)
                // The access_key field is left out entirely when the stored key is empty.
                if (prefs.accessKey.isNotEmpty()) put("access_key", prefs.accessKey)
            },
        )
    }

    /**
     * Gathers the target (kept only at length 6), the channel (only at length 4) and every contact
     * id into an insertion-ordered set. A target that is also a contact is therefore sent once. It
     * does nothing when offline or when no ids remain.
     */
    private fun queryTrackedStatuses() {
        val client = wsClient ?: return
        if (!client.isConnected) return
        val ids = linkedSetOf<String>()
        WalkieRepository.state.value.targetId
            .takeIf { it.length == 6 }
            ?.let(ids::add)
        WalkieRepository.state.value.channelId
            .takeIf { it.length == 4 }
            ?.let(ids::add)
        WalkieRepository.state.value.contacts.forEach { ids += it.id }
        if (ids.isEmpty()) return
        sendJson(
            JSONObject().apply {
                put("type", "query_status")
                put("ids", JSONArray(ids.toList()))
            },
        )
    }

    private fun handleJoinChannel(channelId: String) {
        // Anything but exactly four digits, such as "12a4" or "123", is ignored without feedback,
        // and nothing is saved.
        if (channelId.length != 4 || !channelId.all { it.isDigit() }) return
        // The channel choice is persisted and published even when offline; only the channel_join
        // message depends on a live connection.
        prefs.channelId = channelId
        prefs.talkMode = TalkMode.CHANNEL
        WalkieRepository.update { it.copy(talkMode = TalkMode.CHANNEL, channelId = channelId) }
        wsClient?.takeIf { it.isConnected }?.let {
            sendJson(
                JSONObject().apply {
                    put("type", "channel_join")
                    put("channel", channelId)
                },
            )
        }
    }

    private fun handleLeaveChannel() {
        // channel_leave goes out only if a channel is joined and the client is connected, but
        // local channel state is cleared in every case.
        if (WalkieRepository.state.value.joinedChannel != null) {
            wsClient?.takeIf { it.isConnected }?.let {
                sendJson(JSONObject().apply { put("type", "channel_leave") })
            }
        }
        WalkieRepository.update {
            it.copy(joinedChannel = null, channelMemberCount = 0, activePeerId = null)
        }
        updateNotification()
    }

    private fun handleChangeMyId(newId: String) {
        if (newId.length != 6 || !newId.all { it.isDigit() }) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(idChangeFeedback = IdChangeFeedback.Failed("请输入 6 位纯数字号码"))
            }
            return
        }

        val client = wsClient
        if (client == null || !client.isConnected) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(idChangeFeedback = IdChangeFeedback.Failed("当前离线，需联网校验号码冲突"))
            }
            return
        }

        // Checking is published only after both the format and the connectivity checks pass.
        WalkieRepository.update { it.copy(idChangeFeedback = IdChangeFeedback.Checking) }
        sendJson(
            JSONObject().apply {
                put("type", "change_id")
                put("new_id", newId)
            },
        )
    }

    private fun handleSendPager(
        target: String,
        text: String,
        isChannel: Boolean,
    ) {
        // Non-digits are stripped before the length check, so "12-34" becomes channel "1234".
        val cleanTarget = target.filter { it.isDigit() }
        val expectedLen = if (isChannel) 4 else 6

        // The checks run in this order: power off, then target length, then blank text, then
        // connectivity.
        if (prefs.powerMode == PowerMode.OFF) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(statusBanner = POWER_OFF_BLOCK_MSG)
            }
            return
        }

        if (cleanTarget.length != expectedLen) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(
                    statusBanner =
                        if (isChannel) {
                            "请先输入 4 位频道号"
                        } else {
                            "请先输入对方 6 位号码"
                        },
                )
            }
            return
        }

        // Blank text returns silently, with no tone and no status change.
        if (text.isBlank()) return

        val client = wsClient
        if (client == null || !client.isConnected) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(statusBanner = "当前离线，无法发送 BB 传呼")
            }
            return
        }

        val msgId = UUID.randomUUID().toString()
        // The pending entry is stored before sending, under the same msg_id placed in the outgoing
        // message.
        pendingOutgoingPagers[msgId] = PendingPager(target = cleanTarget, text = text, isChannel = isChannel)

        if (isChannel) {
            sendJson(
                JSONObject().apply {
                    put("type", "channel_pager_send")
                    put("channel", cleanTarget)
                    put("text", text)
                    put("msg_id", msgId)
                },
            )
        } else {
            sendJson(
                JSONObject().apply {
                    put("type", "pager_send")
                    put("to", cleanTarget)
                    put("text", text)
                    put("msg_id", msgId)
                },
            )
        }
    }

    /*
     * Applies server JSON messages to the running service by updating persisted preferences, the
     * shared WalkieRepository state, the audio and FM engines, sound effects and notifications.
     * handleServerJson routes each message by its "type" field. Registration and ID messages rewrite
     * the stored number. Incoming talk start and stop messages switch playback, FM interruption, the
     * wake lock and the talk timer. PTT grants take effect only when they match the pending target
     * recorded before the request, and pager messages are stored and announced. Every state change
     * goes through WalkieRepository.update, which copies the current state.
     * Engines and prefs are lateinit, so handleServerJson must not run before they are assigned;
     * otherwise the first access throws UninitializedPropertyAccessException.
     */

    /** Applies one JSON message from the server, chosen by its "type" field; unparsable input is ignored. */
    private fun handleServerJson(raw: String) {
        // Unparsable input returns before any state is touched.
        val msg = try {
            JSONObject(raw)
        } catch (_: Throwable) {
            return
        }
        // A missing "type" gives an empty string and, like any unknown type, matches no branch and
        // changes nothing.
        when (msg.optString("type")) {
            "registered" -> {
                // The ID sent by the server takes priority and is persisted. If the server sends
                // none, the stored ID is used.
                val myId = msg.optString("id", prefs.myId)
                val online = msg.optInt("online_count", 1)
                prefs.myId = myId
                WalkieRepository.update { applyOnlineState(myId, online, it) }
                // The channel is rejoined only in channel mode with a 4-character channel ID. For
                // example, "0123" is rejoined, while "12" or an empty value is not.
                if (prefs.talkMode == TalkMode.CHANNEL && prefs.channelId.length == 4) {
                    sendJson(JSONObject().apply {
                        put("type", "channel_join")
                        put("channel", prefs.channelId)
                    })
                }
                updateNotification()
                // Presence is refreshed once the connection is confirmed.
                queryTrackedStatuses()
            }
            "status_result" -> {
                // Incoming maps are merged into the current ones: new keys overwrite and old keys
                // stay. For example, {A} plus incoming {B} gives {A, B}. An absent object leaves
                // its map unchanged.
                val statusesObj = msg.optJSONObject("statuses")
                val countsObj = msg.optJSONObject("channel_counts")
                val nextStatuses = WalkieRepository.state.value.peerStatuses.toMutableMap()
                val nextCounts = WalkieRepository.state.value.channelCounts.toMutableMap()
                if (statusesObj != null) {
                    val keys = statusesObj.keys()
                    while (keys.hasNext()) {
                        val id = keys.next()
                        nextStatuses[id] = PeerStatus.fromWire(statusesObj.optString(id))
                    }
                }
                if (countsObj != null) {
                    val keys = countsObj.keys()
                    while (keys.hasNext()) {
                        val id = keys.next()
                        nextCounts[id] = countsObj.optInt(id, 0)
                    }
                }
                WalkieRepository.update { applyStatusMaps(nextStatuses, nextCounts, it) }
            }
            "incoming_start" -> {
                // A missing sender falls back to a placeholder ID.
                val from = msg.optString("from", "------")
                // In any power mode other than ON, the whole call is ignored: no playback, no
                // state change.
                if (prefs.powerMode != PowerMode.ON) return
                // Capture stops and both pending PTT slots are cleared. A grant that arrives
                // during reception is then treated as stale and answered with a stop.
                audioEngine.stopCapture()
                pendingDirectPttTarget = null
                pendingChannelPtt = null
                // FM is interrupted while a call plays. The matching stop message clears the
                // interruption.
                fmEngine.setWalkieInterrupt(true)
                acquireWakeLock()
                // The caller is added to contacts or refreshed there, and the returned list goes
                // into state.
                val updatedContacts = prefs.upsertContact(from, isChannel = false, touchTimestamp = true)
                WalkieRepository.update { applyDirectReceiving(from, updatedContacts, it) }
                // The timer starts after talkSeconds has been reset to 0.
                startTalkTimer()
                updateNotification()
                audioEngine.startPlayback()
            }
            "channel_incoming_start" -> {
                // For channel calls, activeChannelId holds the channel and activePeerId holds the
                // sender. Contacts are left unchanged.
                val ch = msg.optString("channel", "")
                val from = msg.optString("from", "------")
                if (prefs.powerMode != PowerMode.ON) return
                audioEngine.stopCapture()
                pendingDirectPttTarget = null
                pendingChannelPtt = null
                fmEngine.setWalkieInterrupt(true)
                acquireWakeLock()
                WalkieRepository.update { applyChannelReceiving(from, ch, it) }
                startTalkTimer()
                updateNotification()
                audioEngine.startPlayback()
            }
            "channel_incoming_stop" -> {
                val ch = msg.optString("channel", "")
                val from = msg.optString("from", "")
                // Teardown reverses the start steps.
                audioEngine.stopPlayback()
                fmEngine.setWalkieInterrupt(false)
                stopTalkTimer()
                releaseWakeLock()
                WalkieRepository.update { applyChannelSpeechEnded(ch, from, it) }
                updateNotification()
            }
            "ptt_granted" -> {
                val ch = msg.optString("channel", "")
                val to = msg.optString("to", "")
                // A non-empty channel marks a channel grant, which counts only if it matches the
                // channel waiting for a grant.
                if (ch.isNotEmpty()) {
                    // A stale grant is released at once. For example, if "0001" is pending and a
                    // grant arrives for "0002", channel_ptt_stop is sent and no audio starts.
                    if (pendingChannelPtt != ch) {
                        sendJson(JSONObject().apply { put("type", "channel_ptt_stop") })
                        return
                    }
                    // The listener count defaults to 0 when absent.
                    val listeners = msg.optInt("listeners", 0)
                    startTransmittingChannelAudio(ch, listeners)
                } else {
                    // A direct grant uses "to" and falls back to the pending target. If both are
                    // missing, the target is "" and cannot match a null pending value, so a
                    // ptt_stop with an empty "to" is sent.
                    val target = to.ifEmpty { pendingDirectPttTarget ?: "" }
                    if (pendingDirectPttTarget != target) {
                        sendJson(JSONObject().apply {
                            put("type", "ptt_stop")
                            put("to", target)
                        })
                        return
                    }
                    startTransmittingDirectAudio(target)
                }
            }
            "ptt_rejected" -> {
                val reason = msg.optString("reason", "")
                val to = msg.optString("to", "")
                val speaker = msg.optString("speaker", "")
                // Both pending slots are cleared whichever kind of request was rejected.
                pendingDirectPttTarget = null
                pendingChannelPtt = null
                sfx.playBusyTone()
                // Known reasons map to fixed messages. Any other reason is shown raw in
                // parentheses.
                val text = when (reason) {
                    "busy" -> "对方 $to 正在通话中"
                    "muted" -> "对方 $to 已开启静音免打扰"
                    "offline" -> "对方 $to 当前离线"
                    "self" -> "不能呼叫本机号码"
                    "invalid_id" -> "请输入完整的 6 位数字号码"
                    "channel_busy" -> "频道忙 · $speaker 正在发言"
                    "invalid_channel" -> "请输入完整的 4 位频道号"
                    else -> "无法呼叫 ($reason)"
                }
                WalkieRepository.update { applyIdleText(text, it) }
                // Statuses are queried again after every rejection, whatever the reason.
                queryTrackedStatuses()
            }
            "channel_state" -> {
                val ch = msg.optString("channel", "")
                val count = msg.optInt("member_count", 1)
                // Only 4-character channel IDs update the counts; others, including the default
                // "", are ignored. The member count defaults to 1.
                if (ch.length == 4) {
                    val nextCounts = WalkieRepository.state.value.channelCounts.toMutableMap()
                    nextCounts[ch] = count
                    WalkieRepository.update { applyChannelJoined(ch, count, nextCounts, it) }
                    updateNotification()
                }
            }
            "channel_left" -> {
                WalkieRepository.update { applyChannelLeft(it) }
                updateNotification()
            }
            "ptt_interrupted" -> {
                // A transmission cut off by the server tears down the capture side. Any reason
                // other than timeout or muted shows the offline banner.
                val reason = msg.optString("reason", "")
                audioEngine.stopCapture()
                fmEngine.setWalkieInterrupt(false)
                stopTalkTimer()
                releaseWakeLock()
                pendingDirectPttTarget = null
                pendingChannelPtt = null
                sfx.playBusyTone()
                val banner = when (reason) {
                    "timeout" -> "单次发射达到 60 秒上限，已自动松麦"
                    "muted" -> "对方已切换为静音模式"
                    else -> "对方已离线，通话中断"
                }
                WalkieRepository.update { applyIdleBanner(banner, it) }
                updateNotification()
            }
            "incoming_stop" -> {
                // A direct call ends with the status naming the caller, if known.
                val from = msg.optString("from", "")
                audioEngine.stopPlayback()
                fmEngine.setWalkieInterrupt(false)
                stopTalkTimer()
                releaseWakeLock()
                WalkieRepository.update { applyDirectCallEnded(from, it) }
                updateNotification()
            }
            "pager_message" -> {
                val from = msg.optString("from", "------")
                // A blank or missing channel becomes null, and the message is then treated as a
                // direct pager.
                val ch = msg.optString("channel", "").takeIf { it.isNotBlank() }
                val text = msg.optString("text", "")
                // A missing msg_id gets a random UUID, and a missing timestamp defaults to the
                // current time.
                val msgId = msg.optString("msg_id", UUID.randomUUID().toString())
                val ts = msg.optLong("ts", System.currentTimeMillis())
                // Empty text is dropped, and so is everything in OFF mode. Other non-ON modes
                // still store the message and post the alert notification, but skip the wake lock,
                // beep and vibration.
                if (text.isNotEmpty() && prefs.powerMode != PowerMode.OFF) {
                    // For a channel pager the channel contact is upserted; otherwise the sender
                    // is.
                    val updatedContacts = if (ch != null) {
                        prefs.upsertContact(id = ch, isChannel = true, touchTimestamp = true)
                    } else {
                        prefs.upsertContact(id = from, isChannel = false, touchTimestamp = true)
                    }
                    val updatedMsgs = prefs.addPagerMessage(
                        PagerMessage(
                            id = msgId,
                            peerId = from,
                            text = text,
                            timestamp = ts,
                            isIncoming = true,
                            isRead = false,
                            channelId = ch
                        )
                    )
                    // Unread messages are counted over the whole stored list after the new message
                    // is added.
                    val unread = updatedMsgs.count { it.isIncoming && !it.isRead }
                    if (prefs.powerMode == PowerMode.ON) {
                        acquirePagerWakeLock()
                        // FM is ducked only while it is playing or buffering and no call is
                        // active. The restore after 650 ms runs only if still IDLE, so a call that
                        // starts within that window keeps FM interrupted.
                        val needDuckFm = fmEngine.isPlayingOrBuffering &&
                            WalkieRepository.state.value.talkState == TalkState.IDLE
                        if (needDuckFm) {
                            // Briefly duck the FM radio under the pager beep, then restore it if still idle
                            fmEngine.setWalkieInterrupt(true)
                            scope.launch {
                                delay(650)
                                if (WalkieRepository.state.value.talkState == TalkState.IDLE) {
                                    fmEngine.setWalkieInterrupt(false)
                                }
                            }
                        }
                        sfx.playPagerBeep()
                        vibratePagerPattern()
                    }
                    // The saved name of a direct contact with the sender's ID is used if it is not
                    // blank. For example, name "Desk" and ID 123456 give "Desk (123456)";
                    // otherwise the label is just the ID.
                    val savedName = updatedContacts.find { !it.isChannel && it.id == from }?.name
                        ?.takeIf { it.isNotBlank() }
                    val senderLabel = if (savedName != null) "$savedName ($from)" else from
                    postPagerAlertNotification(senderLabel, ch, unread)
                    WalkieRepository.update { applyUnreadMessage(ch, from, updatedContacts, updatedMsgs, unread, it) }
                    updateNotification()
                }
            }
            "pager_sent" -> {
                // The pending entry is removed first, and its text, kind and target fill in
                // whatever the server omitted.
                val msgId = msg.optString("msg_id", "")
                val to = msg.optString("to", "")
                val ch = msg.optString("channel", "")
                val deliveredCount = msg.optInt("delivered_count", 1)
                val ts = msg.optLong("ts", System.currentTimeMillis())
                val pending = pendingOutgoingPagers.remove(msgId)
                val text = pending?.text.orEmpty()
                // With no pending entry, a non-empty channel field decides that the message went
                // to a channel.
                val isChannel = pending?.isChannel ?: ch.isNotEmpty()
                // The server's channel or "to" field takes priority; the pending target is the
                // fallback. If both are empty, targetKey is "" and the contacts are only reloaded.
                val targetKey = if (isChannel) (ch.ifEmpty { pending?.target.orEmpty() }) else (to.ifEmpty { pending?.target.orEmpty() })
                val updatedContacts = if (targetKey.isNotEmpty()) {
                    prefs.upsertContact(targetKey, isChannel = isChannel, touchTimestamp = true)
                } else {
                    prefs.loadContacts()
                }
                // Without pending text, no history entry is written and the stored list is
                // reloaded.
                val updatedMsgs = if (text.isNotEmpty()) {
                    prefs.addPagerMessage(
                        PagerMessage(
                            id = msgId,
                            peerId = targetKey,
                            text = text,
                            timestamp = ts,
                            isIncoming = false,
                            isRead = true,
                            channelId = if (isChannel) targetKey else null
                        )
                    )
                } else {
                    prefs.loadPagerMessages()
                }
                // The sent sound plays even when nothing was recorded.
                sfx.playPagerSent()
                WalkieRepository.update { applyRelayDelivered(isChannel, targetKey, deliveredCount, updatedContacts, updatedMsgs, it) }
            }
            "pager_rejected" -> {
                val msgId = msg.optString("msg_id", "")
                // A rejected pager is forgotten and never enters history.
                pendingOutgoingPagers.remove(msgId)
                val reason = msg.optString("reason", "")
                val to = msg.optString("to", "")
                val ch = msg.optString("channel", "")
                sfx.playBusyTone()
                val text = when (reason) {
                    "offline" -> "对方 $to 当前离线，传呼未送达"
                    "self" -> "不能给自己发送 BB 消息"
                    "invalid_id" -> "请输入完整的 6 位数字号码"
                    "invalid_channel" -> "请输入完整的 4 位频道号"
                    "empty_channel" -> "频道 $ch 当前没有其他在线成员"
                    else -> "BB 传呼发送失败 ($reason)"
                }
                WalkieRepository.update { applyText(text, it) }
            }
            "id_changed" -> {
                val newId = msg.optString("id", "")
                // Only a 6-digit all-numeric ID is accepted. Anything else is dropped silently,
                // with no sound or status change.
                if (newId.length == 6 && newId.all { it.isDigit() }) {
                    prefs.myId = newId
                    sfx.playPagerSent()
                    WalkieRepository.update { applyIdChanged(newId, it) }
                    updateNotification()
                }
            }
            "id_change_rejected" -> {
                // The stored ID is left unchanged; only the busy tone and the failed feedback report
                // the failure.
                val reason = msg.optString("reason", "")
                sfx.playBusyTone()
                val message = when (reason) {
                    "invalid_id" -> "号码必须是 6 位纯数字"
                    "conflict" -> "该号码已被其他设备占用，请换一个"
                    else -> "修改失败 ($reason)"
                }
                WalkieRepository.update { applyIdChangeFailed(message, it) }
            }
            "id_conflict" -> {
                // On a conflict, a valid 6-digit suggestion is persisted and registration is sent
                // again. An invalid suggestion is ignored and no re-registration happens.
                val suggested = msg.optString("suggested_id", "")
                if (suggested.length == 6 && suggested.all { it.isDigit() }) {
                    prefs.myId = suggested
                    WalkieRepository.update { applySuggestedId(suggested, it) }
                    sendRegister()
                }
            }
            "error" -> {
                // The server message, or a default text, is shown and kept as lastError.
                val code = msg.optString("code", "")
                val message = msg.optString("message", "服务器错误")
                WalkieRepository.update { applyErrorMessage(code, message, it) }
            }
        }
    }

    /*
     * Turns radio events into new UI states and starts push-to-talk requests. Each apply helper takes
     * the current WalkieUiState and returns a changed copy, and leaves the old state untouched. The
     * two PTT-down handlers first strip each input to its digits and check its length. They then store
     * the target in prefs, record it as the one pending request and set the shared repository state to
     * REQUESTING_TX. Last, they send a JSON start message through sendJson.
     */

    /**
     * The banner takes the first case that matches. Mute mode wins over channel mode. Channel mode
     * with a 4-character channelId wins over the plain standby text.
     */
    private fun applyOnlineState(
        myId: String,
        online: Int,
        state: WalkieUiState,
    ) = state.copy(
        myId = myId,
        connectionState = ConnectionState.ONLINE,
        onlineCount = online,
        statusBanner = when {
            prefs.powerMode == PowerMode.MUTE -> "静音免打扰 · 已上线"
            // A stored channelId such as "12" fails the length test, so the banner falls through
            // to the plain standby text.
            prefs.talkMode == TalkMode.CHANNEL && prefs.channelId.length == 4 ->
                "在线 · 正在进入频道 ${prefs.channelId}..."
            else -> "在线待机 · 输入6位号或切频道对讲"
        },
    )

    
    private fun applySuggestedId(
        suggested: String,
        state: WalkieUiState,
    ) = state.copy(myId = suggested)

    
    private fun applyIdChanged(
        newId: String,
        state: WalkieUiState,
    ) = state.copy(
        myId = newId,
        idChangeFeedback = IdChangeFeedback.Success(newId),
        statusBanner = "本机号已修改为 $newId",
    )

    
    private fun applyIdChangeFailed(
        errText: String,
        state: WalkieUiState,
    ) = state.copy(idChangeFeedback = IdChangeFeedback.Failed(errText))

    
    /**
     * The banner changes only while talkState is IDLE, so a banner for a transmit or receive in
     * progress is kept. The member count and channelCounts are always updated.
     */
    private fun applyChannelJoined(
        ch: String,
        count: Int,
        nextCounts: Map<String, Int>,
        state: WalkieUiState,
    ) = state.copy(
        joinedChannel = ch,
        channelMemberCount = count,
        channelCounts = nextCounts,
        statusBanner = if (state.talkState == TalkState.IDLE) {
            "频道 $ch 已连通 · 当前 $count 人在线"
        } else state.statusBanner,
    )

    
    /**
     * The banner text depends on talkMode: DIRECT gets a switched-back message, and any other mode
     * gets the prompt to enter a 4-digit channel.
     */
    private fun applyChannelLeft(state: WalkieUiState) = state.copy(
        joinedChannel = null,
        channelMemberCount = 0,
        statusBanner = if (state.talkMode == TalkMode.DIRECT) "已切回单呼模式" else "已退出频道 · 输入4位频道号入频",
    )

    
    private fun applyRelayDelivered(
        isChannel: Boolean,
        targetKey: String,
        deliveredCount: Int,
        updatedContacts: List<ContactEntry>,
        updatedMsgs: List<PagerMessage>,
        state: WalkieUiState,
    ) = state.copy(
        contacts = updatedContacts,
        pagerMessages = updatedMsgs,
        statusBanner = if (isChannel) {
            "✉ 频道 $targetKey 群传呼已送达 $deliveredCount 人"
        } else {
            "✉ BB 传呼已送达 $targetKey"
        },
    )

    
    private fun applyText(
        text: String,
        state: WalkieUiState,
    ) = state.copy(statusBanner = text)

    
    /**
     * A null ch marks a direct message, so only then does sender become lastCallerId. A channel
     * message keeps the previous caller.
     */
    private fun applyUnreadMessage(
        ch: String?,
        from: String,
        updatedContacts: List<ContactEntry>,
        updatedMsgs: List<PagerMessage>,
        unread: Int,
        state: WalkieUiState,
    ) = state.copy(
        lastCallerId = if (ch == null) from else state.lastCallerId,
        contacts = updatedContacts,
        pagerMessages = updatedMsgs,
        unreadPagerCount = unread,
        statusBanner = "您有一条消息待查看",
    )

    
    /**
     * Resets talkState, speaker and active channel together, so the UI never shows a speaker while
     * IDLE.
     */
    private fun applyIdleText(
        text: String,
        state: WalkieUiState,
    ) = state.copy(
        talkState = TalkState.IDLE,
        activePeerId = null,
        activeChannelId = null,
        statusBanner = text,
    )

    
    private fun applyIdleBanner(
        banner: String,
        state: WalkieUiState,
    ) = state.copy(
        talkState = TalkState.IDLE,
        activePeerId = null,
        activeChannelId = null,
        statusBanner = banner,
    )

    
    private fun applyDirectReceiving(
        from: String,
        updatedContacts: List<ContactEntry>,
        state: WalkieUiState,
    ) = state.copy(
        talkState = TalkState.RECEIVING,
        activePeerId = from,
        activeChannelId = null,
        lastCallerId = from,
        statusBanner = "◀ 正在直接播报来自 $from 的对讲",
        contacts = updatedContacts,
    )

    
    /**
     * An empty from falls back to the generic standby banner rather than naming a caller.
     */
    private fun applyDirectCallEnded(
        from: String,
        state: WalkieUiState,
    ) = state.copy(
        talkState = TalkState.IDLE,
        activePeerId = null,
        activeChannelId = null,
        statusBanner = if (from.isNotEmpty()) "来自 $from 的呼叫已结束" else "在线待机 · 随时直接收听",
    )

    
    private fun applyChannelReceiving(
        from: String,
        ch: String,
        state: WalkieUiState,
    ) = state.copy(
        talkState = TalkState.RECEIVING,
        activePeerId = from,
        activeChannelId = ch,
        statusBanner = "◀ 频道 $ch · $from 正在发言",
    )

    
    /**
     * The member count comes from the state passed in, not from a new value. An empty ch gives the
     * short channel-standby banner.
     */
    private fun applyChannelSpeechEnded(
        ch: String,
        from: String,
        state: WalkieUiState,
    ) = state.copy(
        talkState = TalkState.IDLE,
        activePeerId = null,
        activeChannelId = null,
        statusBanner = if (ch.isNotEmpty()) {
            "频道 $ch · $from 发言结束（${state.channelMemberCount} 人在线）"
        } else "频道待机中",
    )

    
    private fun applyStatusMaps(
        nextStatuses: Map<String, PeerStatus>,
        nextCounts: Map<String, Int>,
        state: WalkieUiState,
    ) = state.copy(
        peerStatuses = nextStatuses,
        channelCounts = nextCounts,
    )

    
    /**
     * The code "unauthorized" swaps the banner for a fixed access-key hint, but lastError
     * always keeps the raw server message.
     */
    private fun applyErrorMessage(
        code: String,
        message: String,
        state: WalkieUiState,
    ) = state.copy(
        statusBanner = if (code == "unauthorized") "访问密钥不正确，请检查设置" else message,
        lastError = message,
    )

    private fun stateAfterPowerOff(state: WalkieUiState) = state.copy(
        connectionState = ConnectionState.OFFLINE,
        talkState = TalkState.IDLE,
        activePeerId = null,
        activeChannelId = null,
        joinedChannel = null,
        channelMemberCount = 0,
        talkSeconds = 0,
        audioLevel = 0f,
        statusBanner = "对讲机已关机",
    )

    private fun stateTalkCleared(state: WalkieUiState) = state.copy(
        talkState = TalkState.IDLE,
        activePeerId = null,
        activeChannelId = null,
    )

    private fun stateMuted(state: WalkieUiState) = state.copy(statusBanner = "静音免打扰 · 已开启")

    private fun stateOn(state: WalkieUiState) = state.copy(statusBanner = "已恢复监听 · 在线待机")

    private fun handleDirectPttDown(targetId: String) {
        // Non-digits are dropped first, so "12-34 56" becomes "123456" and passes the 6-digit
        // check.
        val cleanTarget = targetId.filter { it.isDigit() }

        // preCheckPtt runs before the length check. When it returns false, it has already played
        // the busy tone and set the banner, and nothing more is done here.
        if (!preCheckPtt()) return
        // Any length other than 6 plays the busy tone, sets a prompt banner and sends nothing.
        if (cleanTarget.length != 6) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(
                    statusBanner = "请先输入 6 位对方号码",
                )
            }
            return
        }

        // The cleaned target is saved to prefs and marked pending before the message goes out.
        prefs.targetId = cleanTarget
        pendingDirectPttTarget = cleanTarget
        pendingChannelPtt = null

        // activePeerId is set to the callee while the request is in flight, and activeChannelId
        // is cleared because this is a direct call.
        WalkieRepository.update { state ->
            state.copy(
                talkState = TalkState.REQUESTING_TX,
                targetId = cleanTarget,
                activePeerId = cleanTarget,
                activeChannelId = null,
                statusBanner = "正在呼叫 $cleanTarget...",
            )
        }

        // The message sent looks like {"type":"ptt_start","to":"123456"}.
        sendJson(JSONObject().apply {
            put("type", "ptt_start")
            put("to", cleanTarget)
        })
    }

    

    /**
     * Same flow as handleDirectPttDown, but for a 4-digit channel, with the channel fields and
     * message type in place of the direct ones.
     */
    private fun handleChannelPttDown(channelId: String) {
        val cleanCh = channelId.filter { it.isDigit() }

        if (!preCheckPtt()) return
        if (cleanCh.length != 4) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(
                    statusBanner = "请先输入 4 位纯数字频道号",
                )
            }
            return
        }

        // "0a12b3" cleans to "0123", which is stored here and marked as the pending channel
        // request.
        prefs.channelId = cleanCh
        pendingChannelPtt = cleanCh
        pendingDirectPttTarget = null

        // activePeerId is cleared because no one holds the channel yet, and activeChannelId is
        // set to the requested channel.
        WalkieRepository.update { state ->
            state.copy(
                talkState = TalkState.REQUESTING_TX,
                channelId = cleanCh,
                activePeerId = null,
                activeChannelId = cleanCh,
                statusBanner = "正在抢麦 → 频道 $cleanCh...",
            )
        }

        // The message sent looks like {"type":"channel_ptt_start","channel":"0123"}.
        sendJson(JSONObject().apply {
            put("type", "channel_ptt_start")
            put("channel", cleanCh)
        })
    }


    /*
     * Runs the push-to-talk side of the walkie service: preCheckPtt gates a press, one of the two
     * startTransmitting methods switches to TRANSMITTING for a peer or a channel and streams ADPCM
     * frames from audioEngine over wsClient, and handlePttUp tears it all down back to IDLE. Shared UI
     * state lives in WalkieRepository, and every step changes it through copy so other fields survive.
     * The start paths and handlePttUp pair acquireWakeLock/releaseWakeLock,
     * setWalkieInterrupt(true/false) and startTalkTimer/stopTalkTimer, so anything a start path sets
     * up must be undone in handlePttUp.
     */

    // ── 前置校验 ──────────────────────────────────────────────────────

    private fun preCheckPtt(): Boolean {
        // Checks run in a fixed order and only the first failing reason is shown; each failure
        // plays the busy tone and returns false without changing talkState.
        if (prefs.powerMode == PowerMode.OFF) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusBanner = POWER_OFF_BLOCK_MSG) }
            return false
        }
        if (wsClient?.isConnected != true) {
            // A reconnect is started here, but this press is still refused, so the user must press
            // again once connected. It goes first so that its connecting banner does not hide this one.
            connectWebSocket()
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusBanner = "未连接到中转服务器，无法发射") }
            return false
        }
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusBanner = "缺少麦克风权限，请先授权") }
            return false
        }
        // Only RECEIVING blocks here; a press while TRANSMITTING or REQUESTING_TX passes this
        // check.
        if (WalkieRepository.state.value.talkState == TalkState.RECEIVING) {
            sfx.playBusyTone()
            WalkieRepository.update { it.copy(statusBanner = "正在接收对方发言，请等对方松手后抢麦") }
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
        val contacts = prefs.upsertContact(id = targetPeerId, isChannel = false, touchTimestamp = true)
        WalkieRepository.update {
            it.copy(
                talkState = TalkState.TRANSMITTING,
                activePeerId = targetPeerId,
                activeChannelId = null,
                statusBanner = "▶ 正在实时发射 → $targetPeerId",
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
                it.copy(statusBanner = "麦克风启动失败，请检查权限或占用")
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
        val contacts = prefs.upsertContact(id = channelId, isChannel = true, touchTimestamp = true)
        WalkieRepository.update {
            it.copy(
                talkState = TalkState.TRANSMITTING,
                activePeerId = null,
                activeChannelId = channelId,
                statusBanner = if (listenerCount > 0) "▶ 频道 $channelId 广播中（$listenerCount 人正在收听）" else "▶ 频道 $channelId 发射中（当前仅你在线）",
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
                it.copy(statusBanner = "麦克风启动失败，请检查权限或占用")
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
                statusBanner = when {
                    // Branch order matters: MUTE power mode wins over the channel standby text,
                    // which needs both CHANNEL talk mode and a joined channel.
                    prefs.powerMode == PowerMode.MUTE -> "静音免打扰 · 发射结束"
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


    /*
     * Runs the app's long-lived foreground service, which keeps a WebSocket link alive and shows its
     * state to the user. A default-network callback opens a connection when a network appears, as long
     * as power mode is not OFF and no client exists. Outgoing JSON is sent from coroutines on the IO
     * dispatcher. Two notification channels are created: a low-importance ongoing one whose text comes
     * from the shared repository state, and a high-importance one for pager banners. Wake locks are
     * time-bounded, and other components reach the service only through intents built by the
     * companion's sendAction.
     */

    // ──────────────────────────────────────────────────────────
    //  WebSocket 发送 JSON 包
    // ──────────────────────────────────────────────────────────
    private fun sendJson(json: JSONObject) {
        // wsClient is read when the coroutine runs, not when sendJson is called; if it is null at
        // that moment, nothing is serialised or sent and the packet is dropped.
        scope.launch {
            wsClient?.sendText(json.toString())
        }
    }

    // ──────────────────────────────────────────────────────────
    //  守护能力与系统监听器
    // ──────────────────────────────────────────────────────────
    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        // runCatching swallows any wake-lock failure, so the caller is never interrupted by it.
        runCatching {
            // The isHeld check avoids stacking acquisitions, and the 90 000 ms timeout frees the
            // lock even if releaseWakeLock is never reached.
            if (wakeLock?.isHeld != true) {
                // 最长持有 90 秒，超时自动释放
                wakeLock?.acquire(90 * 1000L)
            }
        }
    }

    /** 获取 3s 超短守护锁，超时自动释放 */
    @SuppressLint("WakelockTimeout")
    private fun acquirePagerWakeLock() {
        runCatching {
            // No isHeld check is made here; each acquisition is bounded by its 3 000 ms timeout.
            pagerWakeLock?.acquire(3_000L)
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            // Only held locks are released, because releasing an unheld wake lock throws;
            // runCatching covers any other failure.
            if (wakeLock?.isHeld == true) wakeLock?.release()
            if (pagerWakeLock?.isHeld == true) pagerWakeLock?.release()
        }
    }

    private fun registerNetworkCallback() {
        runCatching {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager = cm
            val cb = object: ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Connects only when the service is not powered off and no client is connected
                    // (a lost link keeps its dead client until the retry), so repeated network
                    // switches do not open duplicate sockets; the attempt counter is reset so the
                    // new network starts a fresh sequence.
                    if (prefs.powerMode != PowerMode.OFF && wsClient?.isConnected != true) {
                        // 网络连通瞬间连接 WebSocket
                        reconnectAttempt = 0
                        connectWebSocket()
                    }
                }
            }
            networkCallback = cb
            // The default-network callback follows whichever network the system currently uses, so
            // a switch such as Wi-Fi to mobile also fires onAvailable.
            cm.registerDefaultNetworkCallback(cb)
        }
    }

    private fun unregisterNetworkCallback() {
        runCatching {
            networkCallback?.let { cb -> connectivityManager?.unregisterNetworkCallback(cb) }
        }
        // Cleared outside runCatching, so the field is reset even when unregistering throws.
        networkCallback = null
    }

    // ──────────────────────────────────────────────────────────
    //  前台 Notification 动态构建与维护
    // ──────────────────────────────────────────────────────────
    private fun createNotificationChannel() {
        // Creating a channel that already exists with the same ID does not add a duplicate, so
        // this can run on every service start.
        val nm = getSystemService(NotificationManager::class.java)!!
        // 通道 1：常驻 Keep-alive 监听通道
        val keepAlive = NotificationChannel(CHANNEL_ID, "WHAT BB 对讲机后台监听", NotificationManager.IMPORTANCE_LOW).apply {
            description = "保持对讲机、多人频道与 BB 机常驻在线"
            setShowBadge(false)
        }
        nm.createNotificationChannel(keepAlive)

        // 通道 2：寻呼机来信横幅提醒
        val pagerAlert = NotificationChannel(PAGER_ALERT_CHANNEL_ID, "WHAT BB 寻呼机来信提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "后台收到 BB 机消息时弹出横幅提醒（配合复古嘀嘀声）"
            setSound(null, null) // 禁用系统提示音
            enableVibration(true)
            // The pattern alternates wait and vibrate times in milliseconds: start at 0, then 90
            // on, 60 off, 90 on, pause 140, and repeat, giving two double pulses.
            vibrationPattern = longArrayOf(0, 90, 60, 90, 140, 90, 60, 90)
        }
        nm.createNotificationChannel(pagerAlert)
    }

    private fun postPagerAlertNotification(senderLabel: String, channelId: String?, unreadCount: Int) {
        runCatching {
            val intent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
            // Request code 10 keeps this PendingIntent separate from the ongoing notification's
            // code 0, even though both open MainActivity with the same flags, so
            // FLAG_UPDATE_CURRENT on one does not rewrite the other.
            val pi = PendingIntent.getActivity(this, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val title = if (channelId != null) "寻呼机 · 频道 $channelId ($senderLabel)" else "寻呼机来信 · $senderLabel"
            // An unreadCount of 0 or 1 gives the plain sentence; 3 appends "共 3 条未读".
            val text = if (unreadCount <= 1) "您有一条消息待查看" else "您有一条消息待查看（共 $unreadCount 条未读）"
            
            val notif = NotificationCompat.Builder(this, PAGER_ALERT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // The fixed PAGER_NOTIFY_ID makes each new message replace the previous banner instead
            // of stacking.
            getSystemService(NotificationManager::class.java)!!.notify(PAGER_NOTIFY_ID, notif)
        }
    }

    private fun cancelPagerAlertNotification() {
        runCatching {
            // Only the pager banner is removed, because the ongoing service notification uses
            // NOTIFY_ID.
            getSystemService(NotificationManager::class.java)!!.cancel(PAGER_NOTIFY_ID)
        }
    }

    /**
     * The first matching branch wins: active talk beats unread pager, which beats FM, mute and
     * connection state. For example, myId "1234567" is formatted as "123 456 7", and ONLINE with
     * joinedChannel "5" and 3 members shows "频道 5 (3人在线) · 本机 123 456 7".
     */
    private fun buildNotificationText(): String {
        val ui = WalkieRepository.state.value
        val formattedId = ui.myId.chunked(3).joinToString(" ")
        return when {
            // Channel branches come before the peer-only branch of the same talk state; otherwise
            // group talk would show peer text.
            ui.talkState == TalkState.RECEIVING && ui.activeChannelId != null -> "频道 ${ui.activeChannelId} · ${ui.activePeerId} 正在发言..."
            ui.talkState == TalkState.RECEIVING -> "正在接收 ${ui.activePeerId} 对讲声音..."
            ui.talkState == TalkState.TRANSMITTING && ui.activeChannelId != null -> "正在向频道 ${ui.activeChannelId} 群讲..."
            ui.talkState == TalkState.TRANSMITTING -> "正在向 ${ui.activePeerId} 发射语音..."
            ui.unreadPagerCount > 0 -> "您有一条消息待查看（共 ${ui.unreadPagerCount} 条未读）"
            ui.fmPlayState == FmPlayState.PLAYING -> "📻 FM ${ui.fmCurrentStation.freqLabel} · ${ui.fmCurrentStation.name}"
            ui.powerMode == PowerMode.MUTE -> "本机 $formattedId · 静音免打扰"
            ui.connectionState == ConnectionState.ONLINE && ui.joinedChannel != null -> "频道 ${ui.joinedChannel} (${ui.channelMemberCount}人在线) · 本机 $formattedId"
            ui.connectionState == ConnectionState.ONLINE -> "本机 $formattedId · 在线待机监听中"
            ui.connectionState == ConnectionState.CONNECTING -> "本机 $formattedId · 连接中..."
            else -> "本机 $formattedId · 等待网络重连"
        }
    }

    private fun buildNotification(contentText: String): Notification {
        val mainIntent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
        val openPI = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        
        // 通知快捷操作：切换静音 / 关机
        val toggleMuteMode = if (prefs.powerMode == PowerMode.MUTE) PowerMode.ON else PowerMode.MUTE
        // Toggle rule: in MUTE the button sends ON and reads "恢复监听"; in any other mode it sends
        // MUTE.
        val muteActionTitle = if (prefs.powerMode == PowerMode.MUTE) "恢复监听" else "静音"
        val muteIntent = Intent(this, WalkieService::class.java).apply {
            action = ACTION_SET_POWER_MODE
            putExtra(EXTRA_POWER_MODE, toggleMuteMode.name)
        }
        // Request codes 1 and 2 keep the mute and power-off PendingIntents distinct, since both
        // target this service with the same action and differ only in the extra.
        val mutePI = PendingIntent.getService(this, 1, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        
        val offIntent = Intent(this, WalkieService::class.java).apply {
            action = ACTION_SET_POWER_MODE
            putExtra(EXTRA_POWER_MODE, PowerMode.OFF.name)
        }
        val offPI = PendingIntent.getService(this, 2, offIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // setOngoing stops the user from swiping it away, and setSilent keeps each text update
        // from alerting.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("WHAT BB 对讲传呼机")
            .setContentText(contentText)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openPI)
            .addAction(0, muteActionTitle, mutePI)
            .addAction(0, "关机", offPI)
            .build()
    }

    /** 启动或更新前台服务。 */
    private fun ensureForegroundNotification(contentText: String) {
        val notification = buildNotification(contentText)
        // On Q and later, startForeground takes a type mask; the microphone type is added only on
        // R and later, and only when RECORD_AUDIO is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            val typeFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasMic) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            }
            // 申报麦克风类型被系统拒绝时，降级为仅媒体播放类型
            try {
                startForeground(NOTIFY_ID, notification, typeFlags)
            } catch (_: SecurityException) {
                // If the mask is rejected with SecurityException, the service still enters the
                // foreground declaring media playback only.
                startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
        } else {
            startForeground(NOTIFY_ID, notification)
        }
    }

    /** 更新常驻通知内容文本。 */
    private fun updateNotification() {
        // Notifying on NOTIFY_ID replaces the foreground notification in place. The text comes
        // from the current repository state and the buttons from prefs.powerMode, so call this
        // after either changes; before prefs is assigned, the lateinit read throws and runCatching
        // swallows it.
        runCatching {
            getSystemService(NotificationManager::class.java)!!.notify(NOTIFY_ID, buildNotification(buildNotificationText()))
        }
    }
}
