/*
 * Sets up and hosts the walkie-talkie screen. It loads saved settings into the shared
 * WalkieRepository state, draws the Compose UI from that state, and turns each UI callback into
 * either an intent to WalkieService or a paired write to WalkiePreferences and the repository.
 * Microphone and notification permissions, and the battery-optimization flag, are checked here.
 * When microphone access is granted and the saved power mode is not OFF, the activity starts the
 * service. prefs must be assigned at the start of onCreate, before the launcher callback, onResume
 * or any UI handler reads it.
 */
package com.mellaza.walkie

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.mellaza.walkie.data.IdChangeFeedback
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.service.WalkieService
import com.mellaza.walkie.ui.WalkieTalkieScreen

/**
 * Keeps no talk state of its own beyond the two permission flags; everything else is read from
 * WalkieRepository and persisted through WalkiePreferences.
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned first thing in onCreate; every handler, the permission callback and onResume
     * dereference it, so none of them may run earlier.
     */
    private lateinit var prefs: WalkiePreferences

    /**
     * Backed by Compose state so the screen recomposes when refreshPermissionStates changes them;
     * both are recomputed on every resume and after every permission result.
     */
    private var hasMicPermission by mutableStateOf(false)
    private var isIgnoringBatteryOpt by mutableStateOf(false)

    /**
     * Registered as a field initializer so registration happens before the activity is started,
     * which the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        refreshPermissionStates()
        // The result map only holds the permissions that were actually requested, so when only
        // POST_NOTIFICATIONS was asked for, neither branch runs and no toast is shown.
        val micGranted = results[Manifest.permission.RECORD_AUDIO] == true
        if (micGranted) {
            // Mirrors the start in onCreate: a fresh microphone grant starts the service unless
            // the user has switched power off.
            if (prefs.powerMode != PowerMode.OFF) {
                WalkieService.sendAction(this, WalkieService.ACTION_START)
            }
        } else if (results.containsKey(Manifest.permission.RECORD_AUDIO)) {
            // Shown only when RECORD_AUDIO was requested and denied.
            Toast.makeText(this, "需要麦克风权限才能按住对讲", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = WalkiePreferences(this)

        // Loaded once so the same list feeds both pagerMessages and the unread count below.
        val initialPagerMsgs = prefs.loadPagerMessages()
        val allFm = prefs.loadAllFmStations()
        // Falls back to the first station when the saved id no longer matches one; first() throws
        // on an empty list, so loadAllFmStations must return at least one station.
        val curFm = allFm.find { it.id == prefs.lastFmStationId } ?: allFm.first()

        WalkieRepository.update { current ->
            val savedTalkMode = prefs.talkMode
            // lastWalkieMode must never be FM, so a saved FM mode is mapped to a walkie mode by
            // channelId length: a saved "1234" gives CHANNEL, while "12" or "" gives DIRECT.
            val fallbackWalkie = if (savedTalkMode == TalkMode.FM) {
                if (prefs.channelId.length == 4) TalkMode.CHANNEL else TalkMode.DIRECT
            } else {
                savedTalkMode
            }
            current.copy(
                myId = prefs.myId,
                talkMode = savedTalkMode,
                lastWalkieMode = fallbackWalkie,
                targetId = prefs.targetId,
                channelId = prefs.channelId,
                powerMode = prefs.powerMode,
                serverUrl = prefs.serverUrl,
                accessKey = prefs.accessKey,
                sfxEnabled = prefs.sfxEnabled,
                voiceFilterEnabled = prefs.voiceFilterEnabled,
                lcdTheme = prefs.lcdTheme,
                contacts = prefs.loadContacts(),
                pagerMessages = initialPagerMsgs,
                unreadPagerCount = initialPagerMsgs.count { it.isIncoming && !it.isRead },
                fmStations = allFm,
                fmFavoriteIds = prefs.loadFmFavoriteIds(),
                fmCurrentStation = curFm
            )
        }

        // Refreshing first gives the first composition correct flags; the request then prompts
        // only for permissions still missing.
        refreshPermissionStates()
        requestNeededPermissions()

        // 自启动后台
        if (prefs.powerMode != PowerMode.OFF) {
            // May run before the microphone is granted; in that case the permission callback sends
            // START again once access is given.
            WalkieService.sendAction(this, WalkieService.ACTION_START)
        }

        setContent {
            // The UI reads repository state only. Most actions go to the service as intents and
            // come back through this flow; local settings are written to prefs and the repository
            // here.
            val state by WalkieRepository.state.collectAsState()

            WalkieTalkieScreen(
                state = state,
                hasMicPermission = hasMicPermission,
                isIgnoringBatteryOpt = isIgnoringBatteryOpt,
                onPowerModeChange = { mode ->
                    WalkieService.sendAction(this, WalkieService.ACTION_SET_POWER_MODE) {
                        // The service receives the enum's name string, not the enum itself.
                        putExtra(WalkieService.EXTRA_POWER_MODE, mode.name)
                    }
                },
                onTalkModeChange = { mode ->
                    WalkieService.sendAction(this, WalkieService.ACTION_KEY_CLICK)
                    switchTalkMode(mode)
                },
                onDigitPress = { digitChar ->
                    WalkieService.sendAction(this, WalkieService.ACTION_KEY_CLICK)
                    val currentState = WalkieRepository.state.value
                    if (currentState.talkMode == TalkMode.CHANNEL) {
                        // A digit pressed on a full id starts a new one instead of being dropped:
                        // channel "1234" plus '5' gives "5", while "12" plus '3' gives "123".
                        // Direct ids wrap the same way at 6 digits.
                        val next = if (currentState.channelId.length >= 4) digitChar.toString() else currentState.channelId + digitChar
                        updateChannelId(next)
                    } else {
                        val next = if (currentState.targetId.length >= 6) digitChar.toString() else currentState.targetId + digitChar
                        updateTargetId(next)
                    }
                },
                onClearActiveInput = {
                    WalkieService.sendAction(this, WalkieService.ACTION_KEY_CLICK)
                    if (WalkieRepository.state.value.talkMode == TalkMode.CHANNEL) {
                        // Clearing goes through updateChannelId, so a channel that was joined is
                        // also left.
                        updateChannelId("")
                    } else {
                        updateTargetId("")
                    }
                },
                onBackspaceActiveInput = {
                    WalkieService.sendAction(this, WalkieService.ACTION_KEY_CLICK)
                    val curState = WalkieRepository.state.value
                    if (curState.talkMode == TalkMode.CHANNEL) {
                        // Skipping empty input avoids a needless prefs write and, for channels, a
                        // LEAVE_CHANNEL to the service.
                        if (curState.channelId.isNotEmpty()) {
                            updateChannelId(curState.channelId.dropLast(1))
                        }
                    } else if (curState.targetId.isNotEmpty()) {
                        updateTargetId(curState.targetId.dropLast(1))
                    }
                },
                onSelectContact = { contact ->
                    WalkieService.sendAction(this, WalkieService.ACTION_KEY_CLICK)
                    if (contact.isChannel) {
                        // The mode switch runs first, so switchTalkMode may send JOIN_CHANNEL for
                        // the previous 4-digit channelId before updateChannelId sends one for the
                        // contact's id.
                        switchTalkMode(TalkMode.CHANNEL)
                        updateChannelId(contact.id)
                    } else {
                        // Sends LEAVE_CHANNEL only if the mode actually changes, because
                        // switchTalkMode returns early when the mode is already DIRECT.
                        switchTalkMode(TalkMode.DIRECT)
                        updateTargetId(contact.id)
                    }
                },
                onQuickCallback = { id ->
                    WalkieService.sendAction(this, WalkieService.ACTION_KEY_CLICK)
                    switchTalkMode(TalkMode.DIRECT)
                    updateTargetId(id)
                },
                onCopyMyId = {
                    val myId = WalkieRepository.state.value.myId
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("WHAT BB ID", myId))
                    Toast.makeText(this, "已复制本机号：$myId", Toast.LENGTH_SHORT).show()
                },
                onSubmitNewMyId = { newId ->
                    WalkieService.sendAction(this, WalkieService.ACTION_CHANGE_MY_ID) {
                        putExtra(WalkieService.EXTRA_NEW_ID, newId)
                    }
                },
                onResetIdFeedback = {
                    WalkieRepository.update { c -> c.copy(idChangeFeedback = IdChangeFeedback.Idle) }
                },
                onPttDown = {
                    if (!hasMicPermission) {
                        // Without the microphone this press only opens the permission prompt; no
                        // PTT_DOWN is sent, so the user must press again after granting.
                        requestNeededPermissions()
                    } else {
                        val current = WalkieRepository.state.value
                        // In FM mode PTT talks over the last walkie mode: with talkMode FM and
                        // lastWalkieMode CHANNEL, the channelId is sent.
                        val effectiveTalkMode = if (current.talkMode == TalkMode.FM) current.lastWalkieMode else current.talkMode
                        val isChannel = effectiveTalkMode == TalkMode.CHANNEL
                        // Only one id extra is attached, chosen by isChannel.
                        WalkieService.sendAction(this, WalkieService.ACTION_PTT_DOWN) {
                            putExtra(WalkieService.EXTRA_IS_CHANNEL, isChannel)
                            if (isChannel) {
                                putExtra(WalkieService.EXTRA_CHANNEL_ID, current.channelId)
                            } else {
                                putExtra(WalkieService.EXTRA_TARGET_ID, current.targetId)
                            }
                        }
                    }
                },
                onPttUp = {
                    WalkieService.sendAction(this, WalkieService.ACTION_PTT_UP)
                },
                onSendPager = { target, isChannel, text ->
                    WalkieService.sendAction(this, WalkieService.ACTION_SEND_PAGER) {
                        // The pager target and its kind come from the caller, not from the current
                        // talk mode or ids.
                        putExtra(WalkieService.EXTRA_TARGET_ID, target)
                        putExtra(WalkieService.EXTRA_IS_CHANNEL, isChannel)
                        putExtra(WalkieService.EXTRA_PAGER_TEXT, text)
                    }
                },
                onMarkPagerRead = {
                    WalkieService.sendAction(this, WalkieService.ACTION_MARK_PAGER_READ)
                },
                onDeletePagerMessage = { messageId ->
                    val updatedList = prefs.deletePagerMessage(messageId)
                    WalkieRepository.update { c ->
                        c.copy(pagerMessages = updatedList, unreadPagerCount = updatedList.count { msg -> msg.isIncoming && !msg.isRead })
                    }
                },
                onClearPagerMessages = {
                    val updatedList = prefs.clearAllPagerMessages()
                    WalkieRepository.update { c ->
                        c.copy(pagerMessages = updatedList, unreadPagerCount = 0)
                    }
                },
                onFmPrev = {
                    WalkieService.sendAction(this, WalkieService.ACTION_FM_STEP) {
                        // Only a delta is sent; the service resolves which station is one step
                        // back.
                        putExtra(WalkieService.EXTRA_FM_STEP_DELTA, -1)
                    }
                },
                onFmTogglePlay = {
                    WalkieService.sendAction(this, WalkieService.ACTION_FM_TOGGLE)
                },
                onFmNext = {
                    WalkieService.sendAction(this, WalkieService.ACTION_FM_STEP) {
                        putExtra(WalkieService.EXTRA_FM_STEP_DELTA, 1)
                    }
                },
                onFmSelectStation = { station ->
                    WalkieService.sendAction(this, WalkieService.ACTION_FM_SELECT) {
                        // Picking from the list tunes and starts playback at once, unlike
                        // prev/next, which send only a step.
                        putExtra(WalkieService.EXTRA_FM_STATION_ID, station.id)
                        putExtra(WalkieService.EXTRA_FM_AUTOPLAY, true)
                    }
                },
                onFmToggleFavorite = { station ->
                    val updatedFavs = prefs.toggleFmFavorite(station.id)
                    WalkieRepository.update { c -> c.copy(fmFavoriteIds = updatedFavs) }
                },
                onReconnect = {
                    if (prefs.powerMode == PowerMode.OFF) {
                        // Reconnect counts as powering on: OFF is persisted as ON, while any other
                        // mode is left as it is.
                        prefs.powerMode = PowerMode.ON
                    }
                    WalkieService.sendAction(this, WalkieService.ACTION_RECONNECT)
                },
                onToggleSfx = { enabled ->
                    prefs.sfxEnabled = enabled
                    WalkieRepository.update { c -> c.copy(sfxEnabled = enabled) }
                    WalkieService.sendAction(this, WalkieService.ACTION_UPDATE_SETTINGS)
                },
                onToggleVoiceFilter = { enabled ->
                    prefs.voiceFilterEnabled = enabled
                    WalkieRepository.update { c -> c.copy(voiceFilterEnabled = enabled) }
                    WalkieService.sendAction(this, WalkieService.ACTION_UPDATE_SETTINGS)
                },
                onSelectLcdTheme = { theme ->
                    prefs.lcdTheme = theme
                    WalkieRepository.update { c -> c.copy(lcdTheme = theme) }
                },
                onSaveContact = { id, name, isChannel ->
                    val updatedList = prefs.upsertContact(id, name, isChannel, true)
                    WalkieRepository.update { c -> c.copy(contacts = updatedList) }
                    WalkieService.sendAction(this, WalkieService.ACTION_QUERY_STATUS)
                },
                onDeleteContact = { id, isChannel ->
                    val updatedList = prefs.removeContact(id, isChannel)
                    WalkieRepository.update { c -> c.copy(contacts = updatedList) }
                },
                onRequestPermissions = { requestNeededPermissions() },
                onRequestBatteryWhitelist = { requestIgnoreBatteryOptimizations() }
            )
        }
    }

    /**
     * Runs on every return to the foreground, including after the battery settings screen or a
     * permission change made in system settings.
     */
    override fun onResume() {
        super.onResume()
        refreshPermissionStates()
        if (prefs.powerMode != PowerMode.OFF) {
            // Asks for current status only when the service is meant to be running.
            WalkieService.sendAction(this, WalkieService.ACTION_QUERY_STATUS)
        }
    }

    /**
     * Changes mode in prefs and the repository, sets the banner text, then sends channel JOIN or
     * LEAVE as the new mode needs.
     */
    private fun switchTalkMode(mode: TalkMode) {
        val currentTalkMode = WalkieRepository.state.value.talkMode
        // Reselecting the current mode is a no-op. This keeps it from resending JOIN or LEAVE and
        // from overwriting statusBanner.
        if (currentTalkMode == mode) return

        prefs.talkMode = mode
        WalkieRepository.update { c ->
            val newLastWalkie = if (mode != TalkMode.FM) mode else c.lastWalkieMode
            c.copy(
                talkMode = mode,
                lastWalkieMode = newLastWalkie,
                statusBanner = when (mode) {
                    TalkMode.FM -> "FM 收音模式 · 对讲来电自动避让"
                    // The banner depends on whether a full 4-digit channel is already stored.
                    TalkMode.CHANNEL -> if (c.channelId.length == 4) {
                        "正在进入频道 ${c.channelId}..."
                    } else {
                        "输入 4 位纯数字频道号即刻多人对讲"
                    }
                    TalkMode.DIRECT -> "单呼模式 · 输入对方 6 位号码"
                }
            )
        }

        // DIRECT sends LEAVE_CHANNEL whether or not a channel is joined, while FM sends nothing,
        // so channel membership is kept while listening.
        if (mode == TalkMode.DIRECT) {
            WalkieService.sendAction(this, WalkieService.ACTION_LEAVE_CHANNEL)
        } else if (mode == TalkMode.CHANNEL) {
            // This is read after the update above, so it sees the channelId that statusBanner was
            // built from.
            val channelId = WalkieRepository.state.value.channelId
            // A partial channel id is never joined.
            if (channelId.length == 4) {
                WalkieService.sendAction(this, WalkieService.ACTION_JOIN_CHANNEL) {
                    putExtra(WalkieService.EXTRA_CHANNEL_ID, channelId)
                }
            }
        }
    }

    /**
     * Non-digits are stripped before truncation: "12a3456789" becomes "123456". Prefs and the
     * repository store the cleaned value.
     */
    private fun updateTargetId(newTarget: String) {
        val cleanTarget = newTarget.filter { it.isDigit() }.take(6)
        prefs.targetId = cleanTarget
        WalkieRepository.update { c -> c.copy(targetId = cleanTarget) }
        // Status is queried only once a full 6-digit target exists.
        if (cleanTarget.length == 6) {
            WalkieService.sendAction(this, WalkieService.ACTION_QUERY_STATUS)
        }
    }

    /**
     * Stores a cleaned channel id and joins or leaves to match: at most 4 digits, with non-digits
     * removed first.
     */
    private fun updateChannelId(newChannel: String) {
        val cleanChannel = newChannel.filter { it.isDigit() }.take(4)
        // Read before the update so the leave decision reflects membership at the time of the
        // edit.
        val previousJoined = WalkieRepository.state.value.joinedChannel
        prefs.channelId = cleanChannel
        WalkieRepository.update { c -> c.copy(channelId = cleanChannel) }
        
        // "12345" becomes "1234" and is joined; "123" sends LEAVE_CHANNEL only if a channel was
        // joined, otherwise nothing is sent.
        if (cleanChannel.length == 4) {
            WalkieService.sendAction(this, WalkieService.ACTION_JOIN_CHANNEL) {
                putExtra(WalkieService.EXTRA_CHANNEL_ID, cleanChannel)
            }
        } else if (previousJoined != null) {
            WalkieService.sendAction(this, WalkieService.ACTION_LEAVE_CHANNEL)
        }
    }

    /**
     * Recomputes both Compose-backed flags from the system; assigning them triggers recomposition.
     */
    private fun refreshPermissionStates() {
        hasMicPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        isIgnoringBatteryOpt = powerManager.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * Collects only the permissions not yet granted and launches one combined request.
     */
    private fun requestNeededPermissions() {
        val toRequest = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            toRequest.add(Manifest.permission.RECORD_AUDIO)
        }
        // POST_NOTIFICATIONS is requested only on Android 13 and later, where it is a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                toRequest.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // When nothing is missing no request is launched, so the launcher callback does not run.
        if (toRequest.isNotEmpty()) {
            permissionLauncher.launch(toRequest.toTypedArray())
        }
    }

    /**
     * Tries three levels in order: the per-app exemption dialog, then the general battery
     * optimization list, then a toast asking the user to allow it by hand.
     */
    private fun requestIgnoreBatteryOptimizations() {
        try {
            // The package URI targets the dialog at this app.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (e: Throwable) {
            try {
                // Opens the system-wide list, where the user has to find the app.
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (e2: Throwable) {
                // Reached only when neither settings screen could be started.
                Toast.makeText(this, "请在系统设置中手动允许 WHAT BB 后台无限制运行", Toast.LENGTH_LONG).show()
            }
        }
    }
}
