/*
 * Turns radio events into new UI states and starts push-to-talk requests. Each apply helper takes
 * the current WalkieUiState and returns a changed copy, and leaves the old state untouched. The
 * two PTT-down handlers first strip each input to its digits and check its length. They then store
 * the target in prefs, record it as the one pending request and set the shared repository state to
 * REQUESTING_TX. Last, they send a JSON start message through sendJson.
 */
package com.mellaza.walkie.service

import android.app.Service
import com.mellaza.walkie.audio.RadioSoundEffects
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.Contact
import com.mellaza.walkie.data.IdChangeFeedback
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.data.WalkieUiState
import org.json.JSONObject

class WalkieService : Service() {

    private lateinit var prefs: WalkiePreferences

    
    @Volatile private var pendingDirectPttTarget: String? = null
    @Volatile private var pendingChannelPtt: String? = null
    private lateinit var sfx: RadioSoundEffects

    /**
     * The banner takes the first case that matches. Mute mode wins over channel mode. Channel mode
     * with a 4-character channelId wins over the plain standby text.
     */
    private fun applyOnlineState(
        myId: String,
        online: Int,
        it: WalkieUiState,
    ) = it.copy(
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
        it: WalkieUiState,
    ) = it.copy(myId = suggested)

    
    private fun applyIdChanged(
        newId: String,
        it: WalkieUiState,
    ) = it.copy(
        myId = newId,
        idChangeFeedback = IdChangeFeedback.Success(newId),
        statusBanner = "本机号已修改为 $newId",
    )

    
    private fun applyIdChangeFailed(
        errText: String,
        it: WalkieUiState,
    ) = it.copy(idChangeFeedback = IdChangeFeedback.Failed(errText))

    
    /**
     * The banner changes only while talkState is IDLE, so a banner for a transmit or receive in
     * progress is kept. The member count and channelCounts are always updated.
     */
    private fun applyChannelJoined(
        ch: String,
        count: Int,
        nextCounts: Map<String, Int>,
        it: WalkieUiState,
    ) = it.copy(
        channelId = ch,
        channelMemberCount = count,
        channelCounts = nextCounts,
        statusBanner = if (it.talkState == TalkState.IDLE) {
            "频道 $ch 已连通 · 当前 $count 人在线"
        } else it.statusBanner,
    )

    
    /**
     * The banner text depends on talkMode: DIRECT gets a switched-back message, and any other mode
     * gets the prompt to enter a 4-digit channel.
     */
    private fun applyChannelLeft(it: WalkieUiState) = it.copy(
        channelId = null,
        channelMemberCount = 0,
        statusBanner = if (it.talkMode == TalkMode.DIRECT) "已切回单呼模式" else "已退出频道 · 输入4位频道号入频",
    )

    
    private fun applyRelayDelivered(
        isChannel: Boolean,
        targetKey: String,
        deliveredCount: Int,
        updatedContacts: List<Contact>,
        updatedMsgs: List<Contact>,
        it: WalkieUiState,
    ) = it.copy(
        recentContacts = updatedContacts,
        messageHistory = updatedMsgs,
        statusBanner = if (isChannel) {
            "✉ 频道 $targetKey 群传呼已送达 $deliveredCount 人"
        } else {
            "✉ BB 传呼已送达 $targetKey"
        },
    )

    
    private fun applyText(
        text: String,
        it: WalkieUiState,
    ) = it.copy(statusBanner = text)

    
    /**
     * A null ch marks a direct message, so only then does sender become lastCallerId. A channel
     * message keeps the previous caller.
     */
    private fun applyUnreadMessage(
        ch: String?,
        from: String,
        updatedContacts: List<Contact>,
        updatedMsgs: List<Contact>,
        unread: Int,
        it: WalkieUiState,
    ) = it.copy(
        lastCallerId = if (ch == null) from else it.lastCallerId,
        recentContacts = updatedContacts,
        messageHistory = updatedMsgs,
        unreadMessageCount = unread,
        statusBanner = "您有一条消息待查看",
    )

    
    /**
     * Resets talkState, speaker and active channel together, so the UI never shows a speaker while
     * IDLE.
     */
    private fun applyIdleText(
        text: String,
        it: WalkieUiState,
    ) = it.copy(
        talkState = TalkState.IDLE,
        currentSpeaker = null,
        activeChannelId = null,
        statusBanner = text,
    )

    
    private fun applyIdleBanner(
        banner: String,
        it: WalkieUiState,
    ) = it.copy(
        talkState = TalkState.IDLE,
        currentSpeaker = null,
        activeChannelId = null,
        statusBanner = banner,
    )

    
    private fun applyDirectReceiving(
        from: String,
        updatedContacts: List<Contact>,
        it: WalkieUiState,
    ) = it.copy(
        talkState = TalkState.RECEIVING,
        currentSpeaker = from,
        activeChannelId = null,
        lastCallerId = from,
        statusBanner = "◀ 正在直接播报来自 $from 的对讲",
        recentContacts = updatedContacts,
    )

    
    /**
     * An empty from falls back to the generic standby banner rather than naming a caller.
     */
    private fun applyDirectCallEnded(
        from: String,
        it: WalkieUiState,
    ) = it.copy(
        talkState = TalkState.IDLE,
        currentSpeaker = null,
        activeChannelId = null,
        statusBanner = if (from.isNotEmpty()) "来自 $from 的呼叫已结束" else "在线待机 · 随时直接收听",
    )

    
    private fun applyChannelReceiving(
        from: String,
        ch: String,
        it: WalkieUiState,
    ) = it.copy(
        talkState = TalkState.RECEIVING,
        currentSpeaker = from,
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
        it: WalkieUiState,
    ) = it.copy(
        talkState = TalkState.IDLE,
        currentSpeaker = null,
        activeChannelId = null,
        statusBanner = if (ch.isNotEmpty()) {
            "频道 $ch · $from 发言结束（${it.channelMemberCount} 人在线）"
        } else "频道待机中",
    )

    
    private fun applyStatusMaps(
        nextStatuses: Map<String, String>,
        nextCounts: Map<String, Int>,
        it: WalkieUiState,
    ) = it.copy(
        contactStatuses = nextStatuses,
        channelCounts = nextCounts,
    )

    
    /**
     * The code "unauthorized" swaps the banner for a fixed access-key hint, but lastErrorMessage
     * always keeps the raw server message.
     */
    private fun applyErrorMessage(
        code: String,
        message: String,
        it: WalkieUiState,
    ) = it.copy(
        statusBanner = if (code == "unauthorized") "访问密钥不正确，请检查设置" else message,
        lastErrorMessage = message,
    )

    private fun handleDirectPttDown(targetId: String) {
        // Non-digits are dropped first, so "12-34 56" becomes "123456" and passes the 6-digit
        // check.
        val cleanTarget = targetId.filter { it.isDigit() }

        // preCheckPtt runs before the length check. When it returns false, the method returns at
        // once, with no busy tone and no banner change.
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

        // currentSpeaker is set to the callee while the request is in flight, and activeChannelId
        // is cleared because this is a direct call.
        WalkieRepository.update { state ->
            state.copy(
                talkState = TalkState.REQUESTING_TX,
                targetId = cleanTarget,
                currentSpeaker = cleanTarget,
                activeChannelId = null,
                statusBanner = "正在呼叫 $cleanTarget...",
            )
        }

        // The message sent looks like {"type":"ptt_start","to":"123456"}.
        val startMsg = JSONObject().apply {
            put("type", "ptt_start")
            put("to", cleanTarget)
        }
        sendJson(startMsg)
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

        // currentSpeaker is cleared because no one holds the channel yet, and activeChannelId is
        // set to the requested channel.
        WalkieRepository.update { state ->
            state.copy(
                talkState = TalkState.REQUESTING_TX,
                targetChannelId = cleanCh,
                currentSpeaker = null,
                activeChannelId = cleanCh,
                statusBanner = "正在抢麦 → 频道 $cleanCh...",
            )
        }

        // The message sent looks like {"type":"channel_ptt_start","channel":"0123"}.
        val startMsg = JSONObject().apply {
            put("type", "channel_ptt_start")
            put("channel", cleanCh)
        }
        sendJson(startMsg)
    }

}
