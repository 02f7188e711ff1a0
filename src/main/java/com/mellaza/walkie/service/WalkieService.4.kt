/*
 * An Android service that turns walkie actions into JSON messages over a raw WebSocket client.
 * Those actions are registering, status queries, joining and leaving channels, changing the
 * device's own number and sending pager text. Each handler checks its input and connectivity and
 * updates the preferences and/or the shared WalkieRepository state. It sends only when a client
 * exists and reports connected. Failed checks play a busy tone and put a message into repository
 * state. Outgoing pagers are recorded in a concurrent map under a random id that also travels in
 * the message.
 */
package com.mellaza.walkie.service

import android.app.Service
import com.mellaza.walkie.audio.RadioSoundEffects
import com.mellaza.walkie.data.IdChangeFeedback
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.WalkiePreferences
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.net.RawWebSocketClient
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class WalkieService : Service() {

    private lateinit var prefs: WalkiePreferences

    private lateinit var sfx: RadioSoundEffects

    /**
     * Volatile so a client swapped on one thread is seen by handlers on others; handlers copy it
     * into a local first so the connected check and the send use the same object.
     */
    @Volatile private var wsClient: RawWebSocketClient? = null

    /**
     * Keyed by the UUID string sent as msg_id, so an entry can be matched to the message that
     * carried it.
     */
    private val pendingOutgoingPagers = ConcurrentHashMap<String, PendingPager>()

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
        wsClient?.takeIf { it.isConnected }?.let { client ->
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
            it.copy(joinedChannel = null, channelMemberCount = 0, channelSpeakerId = null)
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
                it.copy(statusText = "对讲机已关机，请先打开顶部开关")
            }
            return
        }

        if (cleanTarget.length != expectedLen) {
            sfx.playBusyTone()
            WalkieRepository.update {
                it.copy(
                    statusText =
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
                it.copy(statusText = "当前离线，无法发送 BB 传呼")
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

}
