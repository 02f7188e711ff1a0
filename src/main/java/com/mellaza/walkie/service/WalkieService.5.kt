/*
 * Applies server JSON messages to the running service by updating persisted preferences, the
 * shared WalkieRepository state, the audio and FM engines, sound effects and notifications.
 * handleServerJson routes each message by its "type" field. Registration and ID messages rewrite
 * the stored number. Incoming talk start and stop messages switch playback, FM interruption, the
 * wake lock and the talk timer. PTT grants take effect only when they match the pending target
 * recorded before the request, and pager messages are stored and announced. Every state change
 * goes through WalkieRepository.update, which copies the current state.
 */
package com.mellaza.walkie.service

import android.app.Service
import com.mellaza.walkie.audio.FmRadioEngine
import com.mellaza.walkie.audio.RadioSoundEffects
import com.mellaza.walkie.audio.WalkieAudioEngine
import com.mellaza.walkie.data.PagerMessage
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Engines and prefs are lateinit, so handleServerJson must not run before they are assigned;
 * otherwise the first access throws UninitializedPropertyAccessException.
 */
class WalkieService : Service() {

    /**
     * Holds the persisted ID, talk mode, channel, power mode, contacts and pager history. Several
     * handlers write to it and then copy the list it returns into the repository state.
     */
    private lateinit var prefs: WalkiePreferences
    private lateinit var audioEngine: WalkieAudioEngine
    private lateinit var fmEngine: FmRadioEngine
    private lateinit var sfx: RadioSoundEffects
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. In this code the
     * scope only runs the delayed FM restore after a pager beep.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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

    /** Applies one JSON message from the server, chosen by its "type" field; unparsable input is ignored. */
    @Throws(JSONException::class)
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
                // On registration the whole UI snapshot (contacts, mode, channel, pager history
                // and power mode) is reloaded from prefs.
                WalkieRepository.update { state ->
                    state.copy(
                        myId = myId,
                        isRegistered = true,
                        onlineCount = online,
                        statusMessage = "已在线 · 号码 $myId",
                        contacts = prefs.loadContacts(),
                        talkMode = prefs.talkMode,
                        channelId = prefs.channelId,
                        pagerMessages = prefs.loadPagerMessages(),
                        powerMode = prefs.powerMode
                    )
                }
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
                val obj = msg.optJSONObject("statuses")
                val countsObj = msg.optJSONObject("channel_counts")
                val nextStatuses = WalkieRepository.state.value.peerStatuses.toMutableMap()
                val nextCounts = WalkieRepository.state.value.channelCounts.toMutableMap()
                if (obj != null) {
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        nextStatuses[k] = PeerStatus.fromWire(obj.optString(k))
                    }
                }
                if (countsObj != null) {
                    val keys = countsObj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        nextCounts[k] = countsObj.optInt(k, 0)
                    }
                }
                WalkieRepository.update { state ->
                    state.copy(
                        peerStatuses = nextStatuses,
                        channelCounts = nextCounts
                    )
                }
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
                val updatedContacts = prefs.upsertContact(from, isChannel = false, presence = true)
                WalkieRepository.update { state ->
                    state.copy(
                        talkState = TalkState.RECEIVING,
                        targetId = from,
                        isListening = true,
                        contacts = updatedContacts,
                        statusMessage = "来电 · $from",
                        activeSpeaker = from,
                        activeChannel = null,
                        isCapturing = false,
                        talkElapsedSeconds = 0
                    )
                }
                // The timer starts after talkElapsedSeconds has been reset to 0.
                startTalkTimer()
                updateNotification()
                audioEngine.startPlayback()
            }
            "channel_incoming_start" -> {
                // For channel calls, targetId and activeChannel hold the channel and activeSpeaker
                // holds the sender. Contacts are left unchanged.
                val ch = msg.optString("channel", "")
                val from = msg.optString("from", "------")
                if (prefs.powerMode != PowerMode.ON) return
                audioEngine.stopCapture()
                pendingDirectPttTarget = null
                pendingChannelPtt = null
                fmEngine.setWalkieInterrupt(true)
                acquireWakeLock()
                WalkieRepository.update { state ->
                    state.copy(
                        talkState = TalkState.RECEIVING,
                        isListening = true,
                        isCapturing = false,
                        targetId = ch,
                        activeSpeaker = from,
                        activeChannel = ch,
                        statusMessage = "频道 $ch · $from 正在发言",
                        talkElapsedSeconds = 0
                    )
                }
                startTalkTimer()
                updateNotification()
                audioEngine.startPlayback()
            }
            "channel_incoming_stop" -> {
                val ch = msg.optString("channel", "")
                val from = msg.optString("from", "")
                // Teardown reverses the start steps. The status line is replaced only while
                // registered; otherwise the current message stays.
                audioEngine.stopPlayback()
                fmEngine.setWalkieInterrupt(false)
                stopTalkTimer()
                releaseWakeLock()
                WalkieRepository.update { state ->
                    val online = state.isRegistered
                    state.copy(
                        talkState = TalkState.IDLE,
                        isListening = false,
                        isCapturing = false,
                        targetId = null,
                        activeSpeaker = null,
                        activeChannel = null,
                        talkElapsedSeconds = 0,
                        statusMessage = if (online) "在线 · 频道 $ch" else state.statusMessage
                    )
                }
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
                WalkieRepository.update { it.copy(statusMessage = text) }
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
                    WalkieRepository.update { state ->
                        state.copy(
                            channelCounts = nextCounts,
                            statusMessage = if (state.isRegistered && state.talkMode == TalkMode.CHANNEL) "频道 $ch · $count 人在线"
                            else state.statusMessage
                        )
                    }
                    updateNotification()
                }
            }
            "channel_left" -> {
                WalkieRepository.update { it.copy(statusMessage = "已离开频道") }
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
                WalkieRepository.update { state ->
                    state.copy(
                        talkState = TalkState.IDLE,
                        isCapturing = false,
                        talkElapsedSeconds = 0,
                        statusMessage = banner,
                        activeSpeaker = null,
                        activeChannel = null,
                        targetId = null
                    )
                }
                updateNotification()
            }
            "incoming_stop" -> {
                // A direct call ends with the status showing this device's own number, if
                // registered.
                val from = msg.optString("from", "")
                audioEngine.stopPlayback()
                fmEngine.setWalkieInterrupt(false)
                stopTalkTimer()
                releaseWakeLock()
                WalkieRepository.update { state ->
                    val online = state.isRegistered
                    state.copy(
                        talkState = TalkState.IDLE,
                        isListening = false,
                        isCapturing = false,
                        targetId = null,
                        activeSpeaker = null,
                        activeChannel = null,
                        talkElapsedSeconds = 0,
                        statusMessage = if (online) "在线 · 号码 ${state.myId}" else state.statusMessage
                    )
                }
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
                        prefs.upsertContact(id = ch, isChannel = true, presence = true)
                    } else {
                        prefs.upsertContact(id = from, isChannel = false, presence = true)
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
                        val needDuckFm = fmEngine.isPlayingOrBuffering() &&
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
                    WalkieRepository.update { state ->
                        state.copy(
                            contacts = updatedContacts,
                            pagerMessages = updatedMsgs,
                            unreadPagerCount = unread,
                            statusMessage = when {
                                ch != null -> "频道 $ch · 收到 $from 的 BB"
                                else -> "收到 $from 的 BB 传呼"
                            }
                        )
                    }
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
                    prefs.upsertContact(targetKey, isChannel = isChannel, presence = true)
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
                WalkieRepository.update { state ->
                    state.copy(
                        contacts = updatedContacts,
                        pagerMessages = updatedMsgs,
                        statusMessage = if (isChannel) {
                            "BB 已发送到频道 $targetKey · $deliveredCount 人接收"
                        } else {
                            "BB 已发送给 $targetKey"
                        }
                    )
                }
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
                WalkieRepository.update { state ->
                    state.copy(statusMessage = text)
                }
            }
            "id_changed" -> {
                val newId = msg.optString("id", "")
                // Only a 6-digit all-numeric ID is accepted. Anything else is dropped silently,
                // with no sound or status change.
                if (newId.length == 6 && newId.all { it.isDigit() }) {
                    prefs.myId = newId
                    sfx.playPagerSent()
                    WalkieRepository.update { state ->
                        state.copy(
                            myId = newId,
                            statusMessage = "已在线 · 号码更新为 $newId"
                        )
                    }
                    updateNotification()
                }
            }
            "id_change_rejected" -> {
                // The stored ID is left unchanged; only the busy tone and a status message report
                // the failure.
                val reason = msg.optString("reason", "")
                sfx.playBusyTone()
                val message = when (reason) {
                    "invalid_id" -> "号码必须是 6 位纯数字"
                    "conflict" -> "该号码已被其他设备占用，请换一个"
                    else -> "修改失败 ($reason)"
                }
                WalkieRepository.update { it.copy(statusMessage = message) }
            }
            "id_conflict" -> {
                // On a conflict, a valid 6-digit suggestion is persisted and registration is sent
                // again. An invalid suggestion is ignored and no re-registration happens.
                val suggested = msg.optString("suggested_id", "")
                if (suggested.length == 6 && suggested.all { it.isDigit() }) {
                    prefs.myId = suggested
                    WalkieRepository.update { state ->
                        state.copy(
                            myId = suggested,
                            statusMessage = "号码冲突，已改用 $suggested"
                        )
                    }
                    sendRegister()
                }
            }
            "error" -> {
                // not_registered marks the state unregistered and shows a re-registering notice.
                // Other codes show the server message, or a default text, and leave isRegistered
                // as it was.
                val code = msg.optString("code", "")
                val message = msg.optString("message", "服务器错误")
                WalkieRepository.update { state ->
                    state.copy(
                        statusMessage = if (code == "not_registered") "正在重新注册…"
                        else message,
                        isRegistered = if (code == "not_registered") false else state.isRegistered
                    )
                }
            }
        }
    }

    companion object
}
