/*
 * Tests the BB pager, its inbox, changing the phone's number and copying it, all through the
 * Compose screen. Other radios on the relay receive and send pager messages. The send helper fills
 * the number and text fields and presses send. waitForText polls the semantics tree until a relay
 * reply shows on screen. prefs reads what the app saved, so history is checked apart from what the
 * screen shows. An AudioTrack listener and the vibrator and notification shadows check how an
 * incoming message is announced.
 */
package com.mellaza.walkie

import android.app.NotificationManager
import android.content.ClipboardManager
import android.os.VibratorManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.WalkiePreferences
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/** Jobs 8, 9, 11, 12: BB pager send, receive and inbox; change and copy my number. */
@OptIn(ExperimentalTestApi::class)
class PagerJobTest : WalkieTestBase() {
    /**
     * Built on each access, so it reads the stored values as they are at that moment.
     */
    private val prefs get() = WalkiePreferences(phone.app)

    /**
     * Goes through waitFor, which keeps pumping the phone, because the text appears only after a
     * reply from the relay.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitFor("\"$text\" on screen") { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.send(target: String?, text: String = "") {
        // A null target leaves the number field as it is; a given one replaces the field's content
        // rather than adding to it.
        target?.let { onNodeWithText("对方号码 (6位)").apply { performTextClearance(); performTextInput(it) } }
        // Empty text leaves the content field untouched, so the earlier text is sent again; a
        // blank string such as "  " is still typed in.
        if (text.isNotEmpty()) onNodeWithText("寻呼内容").apply { performTextClearance(); performTextInput(text) }
        onNodeWithText("发送").performClick()
    }

    @Test
    fun pagerSentToNumberAndChannelIsDeliveredAndKept() = runComposeUiTest {
        storeSettings("my_id" to "111111")
        launchOnline()
        val peer = radio("222222")
        // The peer joins 4321 so that the channel send later has one recipient; awaiting
        // channel_state makes sure the join is done first.
        peer.send("channel_join", "channel" to "4321")
        peer.await("channel_state")
        showScreen()
        onNodeWithText("发文字").performClick()
        send("222222", "八点见")
        val got = peer.await("pager_message")
        // The relay's message carries the sender's ID in "from", so this checks both sender and
        // text in one assert.
        assertEquals("111111 八点见", got.getString("from") + " " + got.getString("text"))
        waitForText("✉ BB 传呼已送达 222222")
        // Switching to channel mode keeps the text typed earlier, so the channel send carries the
        // same content.
        onNodeWithText("多人频道").performClick()
        onNodeWithText("频道号 (4位)").performTextInput("4321")
        onNodeWithText("发送").performClick()
        assertEquals("4321", peer.await("pager_message").getString("channel"))
        waitForText("✉ 频道 4321 群传呼已送达 1 人")
        onNodeWithText("关闭").performClick()
        onNodeWithText("BB消息").performClick()
        onNodeWithText("▶ 发给 222 222").assertExists()
        onNodeWithText("▶ 发往频道 4321").assertExists()
        // Both sends are kept in history, one to the number and one to the channel, so the text
        // appears twice.
        onAllNodesWithText("八点见").assertCountEquals(2)
    }

    @Test
    fun pagerRefusalsComeInTheirOrderAndKeepHistoryClean() = runComposeUiTest {
        storeSettings("my_id" to "111111")
        launchOnline()
        val peer = radio("222222")
        showScreen()
        onNodeWithText("发文字").performClick()
        // The number and the text are both invalid here; only the number's refusal is shown, which
        // proves that check runs first.
        send("22222") // short number and empty text: the number is refused first
        waitForText("请先输入对方 6 位号码")
        send("222222", "  ") // blank text: nothing is sent and nothing is said
        phone.pump()
        // The banner still holds the earlier refusal, so the blank text raised no new message.
        assertEquals("请先输入对方 6 位号码", state.statusBanner)
        // null keeps 222222 from the previous call, so only the text changes.
        send(null, "在吗")
        assertEquals("在吗", peer.await("pager_message").getString("text"))
        // The text "在吗" from the previous call is sent again, this time to a number with no radio
        // online.
        send("333333") // the relay refuses an offline number; it stays out of history
        waitForText("对方 333333 当前离线，传呼未送达")
        onNodeWithText("多人频道").performClick()
        onNodeWithText("频道号 (4位)").performTextInput("9999")
        onNodeWithText("发送").performClick()
        waitForText("频道 9999 当前没有其他在线成员")
        // With the relay gone, the last send is refused on the phone without reaching any server.
        relay.shutdown()
        waitFor("the link to drop") { state.connectionState != ConnectionState.ONLINE }
        onNodeWithText("发送").performClick()
        waitForText("当前离线，无法发送 BB 传呼")
        // Only the one delivered message was saved. The offline number, the empty channel and the
        // offline attempt left nothing in history.
        assertEquals(listOf("在吗"), prefs.loadPagerMessages().map { it.text })
    }

    @Test
    fun incomingPagerIsAnnouncedAndManagedInTheInbox() = runComposeUiTest {
        // The list is thread-safe because the listener may be called from the app's audio thread
        // while the test reads it.
        val written = java.util.concurrent.CopyOnWriteArrayList<Int>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> written += data.size }
        ShadowAudioTrack.addAudioDataListener(listener)
        storeSettings("my_id" to "111111")
        launchOnline()
        val peer = radio("222222")
        peer.send("pager_send", "to" to "111111", "text" to "收到请回话", "msg_id" to "m1")
        // The beep's full size must appear as one write, and the unread count must reach 1, before
        // the alert is checked.
        waitFor("the pager to be announced") { state.unreadPagerCount == 1 && PAGER_BEEP_BYTES in written }
        ShadowAudioTrack.removeAudioDataListener(listener)
        val vibrator = phone.app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // Android vibrate patterns alternate off and on times in ms, so this starts at once and
        // gives four 90 ms pulses in two pairs.
        assertArrayEquals(longArrayOf(0, 90, 60, 90, 140, 90, 60, 90), shadowOf(vibrator).pattern)
        val notifications = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        fun alerted() = notifications.allNotifications.any { shadowOf(it).contentTitle == "寻呼机来信 · 222222" }
        assertTrue(alerted())
        // The message is stored unread until the inbox is opened.
        assertFalse(prefs.loadPagerMessages().single().isRead)
        showScreen()
        onNodeWithText("您有一条消息待查看").assertExists()
        onNodeWithText("BB消息").performClick()
        // Opening the inbox clears the unread count and cancels the alert notification.
        waitFor("the inbox to mark it read") { state.unreadPagerCount == 0 && !alerted() }
        assertTrue(prefs.loadPagerMessages().single().isRead)
        onNodeWithText("◀ 来自 222 222").assertExists()
        // The reply fills the number with the sender's, so only the text has to be typed.
        onNodeWithText("回复").performClick()
        onNodeWithText("寻呼内容").performTextInput("好的")
        onNodeWithText("发送").performClick()
        assertEquals("好的", peer.await("pager_message").getString("text"))
        // History then holds the received message and the reply.
        waitFor("the reply in history") { state.pagerMessages.size == 2 }
        // Several nodes carry the close label at this point, so the last one in the tree is
        // pressed.
        onAllNodesWithText("关闭").onLast().performClick()
        onNodeWithText("收到请回话").performClick()
        // Deleting the received message leaves only the reply, on screen and on disk.
        onNodeWithText("删除").performClick()
        onNodeWithText("共 1 条").assertExists()
        assertEquals(listOf("好的"), prefs.loadPagerMessages().map { it.text })
        // Clearing empties both the list on screen and the stored history.
        onNodeWithText("清空").performClick()
        onNodeWithText("暂无寻呼消息").assertExists()
        assertTrue(prefs.loadPagerMessages().isEmpty())
    }

    @Test
    fun changeMyNumberGivesItsFeedback() = runComposeUiTest {
        storeSettings("my_id" to "111111")
        launchOnline()
        radio("333333")
        showScreen()
        onNodeWithText("改号").performClick()
        // The field is cleared before each entry so IDs do not join up; waiting for the typed ID
        // lets the input settle before submit.
        fun submit(id: String, feedback: String) {
            onNodeWithText("新号码 (6位)").apply { performTextClearance(); performTextInput(id) }
            waitForText(id)
            onNodeWithText("提交").performClick()
            waitForText(feedback)
        }
        // A five-digit number is refused before anything goes to the relay.
        submit("12345", "请输入 6 位纯数字号码")
        // 333333 is held by the radio registered above, so the relay refuses it.
        submit("333333", "该号码已被其他设备占用，请换一个")
        submit("444444", "已改为 444 444")
        // The phone's old ID 111111 is no longer on the relay, the new one is, and the new one is
        // saved.
        assertEquals(setOf("333333", "444444"), relay.onlineIds())
        assertEquals("444444", prefs.myId)
        relay.shutdown()
        waitFor("the link to drop") { state.connectionState != ConnectionState.ONLINE }
        // Offline, the change is refused, since it needs the relay to check for clashes, and the
        // stored ID stays 444444.
        submit("555555", "当前离线，需联网校验号码冲突")
        assertEquals("444444", prefs.myId)
    }

    @Test
    fun registerConflictAdoptsTheSuggestedNumber() = runComposeUiTest {
        // Registering 246810 first makes the phone's stored ID clash at launch.
        radio("246810")
        storeSettings("my_id" to "246810")
        launchOnline()
        val mine = state.myId
        // The phone ends up online under another ID, which it also saves, instead of failing to
        // register.
        assertNotEquals("246810", mine)
        assertEquals(setOf("246810", mine), relay.onlineIds())
        assertEquals(mine, prefs.myId)
        showScreen()
        // The ID is shown in groups of three digits, e.g. "123456" as "123 456".
        onNodeWithText(mine.chunked(3).joinToString(" ")).assertExists()
    }

    @Test
    fun copyMyNumberToTheClipboard() = runComposeUiTest {
        storeSettings("my_id" to "135790")
        launchOnline()
        showScreen()
        onNodeWithText("复制").performClick()
        val clip = phone.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("135790", clip.getItemAt(0).text)
        assertEquals("已复制本机号：135790", ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        /** Four 100 ms tones with 70 ms gaps, 16-bit at 16 kHz. */
        const val PAGER_BEEP_BYTES = 4 * (1600 + 1120) * 2
    }
}
