/*
 * Runs the walkie-talkie as a started-only foreground service that is driven entirely by intent
 * actions. onCreate builds the preferences, sound effects, voice engine and FM engine, and the
 * engines report level and playback changes into WalkieRepository. onStartCommand first applies
 * power-mode changes, then refreshes the foreground notification, then sends each action to its
 * handler. Coroutine jobs, wake locks and the socket client are fields shared across those
 * handlers.
 */
package com.mellaza.walkie.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import android.os.PowerManager
import com.mellaza.walkie.audio.FmRadioEngine
import com.mellaza.walkie.audio.RadioSoundEffects
import com.mellaza.walkie.audio.WalkieAudioEngine
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.net.RawWebSocketClient
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class WalkieService : Service() {

    /**
     * The ACTION_ strings and EXTRA_ keys make up the intent protocol that callers use to drive
     * the service; each action is read in onStartCommand.
     */
    companion object {
        private const val TAG = "WalkieService"
        private const val NOTIFICATION_ID = 10086
        private const val CHANNEL_ID = "mellaza_walkie_channel"
        /**
         * The pager alert has its own ID and channel, so cancelPagerAlertNotification can remove
         * it without touching the ongoing service notification.
         */
        private const val PAGER_ALERT_NOTIFICATION_ID = 10087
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
    }

    /**
     * SupervisorJob keeps a failing child coroutine (heartbeat, reconnect, polling) from
     * cancelling the others; the IO dispatcher suits network and disk work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var prefs: WalkiePreferences

    /**
     * Volatile because it is read and replaced from several threads; null means no live
     * connection, and ACTION_START only connects in that case.
     */
    @Volatile
    private var wsClient: RawWebSocketClient? = null
    private lateinit var audioEngine: WalkieAudioEngine
    private lateinit var fmEngine: FmRadioEngine
    private lateinit var sfx: RadioSoundEffects
    private var wakeLock: PowerManager.WakeLock? = null
    private var pagerWakeLock: PowerManager.WakeLock? = null

    private var heartbeatJob: kotlinx.coroutines.Job? = null
    private var reconnectJob: kotlinx.coroutines.Job? = null
    private var statusPollJob: kotlinx.coroutines.Job? = null
    private var talkTimerJob: kotlinx.coroutines.Job? = null

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Reset to 0 by ACTION_RECONNECT, so a manual reconnect starts its attempt count afresh.
     */
    @Volatile
    private var reconnectAttempt = 0

    @Volatile
    private var pendingChannelPtt: String? = null

    @Volatile
    private var pendingDirectPttTarget: String? = null

    private val pendingOutgoingPagers = ConcurrentHashMap<String, PendingPager>()

    private data class PendingPager(
        val targetDisplay: String,
        val text: String,
        val channelId: String?,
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
            WalkieRepository.update { it.copy(fmPlayState = state, fmMessage = message) }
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
}
