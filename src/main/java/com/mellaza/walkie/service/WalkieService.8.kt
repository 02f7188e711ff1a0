/*
 * Runs the app's long-lived foreground service, which keeps a WebSocket link alive and shows its
 * state to the user. A default-network callback opens a connection when a network appears, as long
 * as power mode is not OFF and no client exists. Outgoing JSON is sent from coroutines on the IO
 * dispatcher. Two notification channels are created: a low-importance ongoing one whose text comes
 * from the shared repository state, and a high-importance one for pager banners. Wake locks are
 * time-bounded, and other components reach the service only through intents built by the
 * companion's sendAction.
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
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mellaza.walkie.MainActivity
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.net.RawWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class WalkieService : Service() {

    private lateinit var prefs: WalkiePreferences
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in this scope, and the
     * IO dispatcher keeps socket writes off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // WebSocket 长连接
    @Volatile
    private var wsClient: RawWebSocketClient? = null

    // 网络恢复重连计数
    @Volatile
    private var reconnectAttempt = 0

    // 守护锁与网络回调
    private var wakeLock: PowerManager.WakeLock? = null
    private var pagerWakeLock: PowerManager.WakeLock? = null // 来信处理用的 3s 短时锁
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Stored so that unregisterNetworkCallback can pass back the exact instance that was
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null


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
                    // Connects only when the service is not powered off and no client exists, so
                    // repeated network switches do not open duplicate sockets; the attempt counter
                    // is reset so the new network starts a fresh sequence.
                    if (prefs.powerMode != PowerMode.OFF && wsClient == null) {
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
        val nm = getSystemService(NotificationManager::class.java)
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
            getSystemService(NotificationManager::class.java).notify(PAGER_NOTIFY_ID, notif)
        }
    }

    private fun cancelPagerAlertNotification() {
        runCatching {
            // Only the pager banner is removed, because the ongoing service notification uses
            // NOTIFY_ID.
            getSystemService(NotificationManager::class.java).cancel(PAGER_NOTIFY_ID)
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
            } catch (e: SecurityException) {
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
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(NOTIFY_ID, buildNotification(buildNotificationText()))
        }
    }

    private data class PendingPager(
        val target: String,
        val text: String,
        val isChannel: Boolean
    )

    /**
     * 单例启动辅助函数。
     */
    companion object {
        private const val CHANNEL_ID = "mellaza_walkie_channel"
        private const val PAGER_ALERT_CHANNEL_ID = "mellaza_pager_alert_channel"
        /**
         * The ongoing notification and the pager banner use different IDs so that neither replaces
         * or cancels the other.
         */
        private const val NOTIFY_ID = 10086
        private const val PAGER_NOTIFY_ID = 10087 // 来信通知专属 ID

        private const val ACTION_START = "com.mellaza.walkie.action.START"
        private const val ACTION_SET_POWER_MODE = "com.mellaza.walkie.action.SET_POWER_MODE"
        private const val EXTRA_POWER_MODE = "extra_power_mode"
        private const val ACTION_RECONNECT = "com.mellaza.walkie.action.RECONNECT"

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
                } catch (e: IllegalStateException) {
                    ContextCompat.startForegroundService(context, intent)
                }
            }
        }
    }
}
