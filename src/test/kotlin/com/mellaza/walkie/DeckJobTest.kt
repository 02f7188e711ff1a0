/*
 * Tests the power switch, the talk-mode texts on the LCD and the keypad against a relay and a peer
 * radio. A peer sees the app only through the relay, by status queries and channel member counts.
 * A listener added before each test and removed after it counts audio writes the size of the busy
 * tone. The app's refusals while powered off can then be checked by sound as well as by the status
 * banner.
 */
package com.mellaza.walkie

import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.mellaza.walkie.data.ConnectionState.ONLINE
import com.mellaza.walkie.service.WalkieService
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** Job 2 (power switch), job 3 (talk modes on the LCD), job 4 (keypad). */
@OptIn(ExperimentalTestApi::class)
class DeckJobTest : WalkieTestBase() {
    private val busyTones = AtomicInteger()
    // The busy tone is three 250 ms beeps at 16 kHz: 12000 samples, 24000 bytes in one write.
    private val ear = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> if (data.size == 24_000) busyTones.incrementAndGet() }
    /**
     * The banner text expected whenever the switched-off radio refuses an action.
     */
    private val offText = "对讲机已关机，请先打开顶部开关"

    @Before fun listen() = ShadowAudioTrack.addAudioDataListener(ear)
    @After fun unlisten() = ShadowAudioTrack.removeAudioDataListener(ear)

    /** Asks the relay about [id] until it answers [want]: set_mode and the query travel apart. */
    private fun Radio.awaitStatus(id: String, want: String) {
        // Sends a status query when none has been sent yet or a reply came back with another
        // value, then keeps polling replies until one matches want.
        var asked = false
        waitFor("the relay to report $id $want") {
            val got = take("status_result")?.getJSONObject("statuses")?.optString(id)
            if (got == want) return@waitFor true
            if (got != null || !asked) send("query_status", "ids" to JSONArray(listOf(id))).also { asked = true }
            false
        }
    }

    /**
     * Reads member_count from the next channel_state message this peer receives.
     */
    private fun Radio.memberCount() = await("channel_state").getInt("member_count")

    private fun ComposeUiTest.press(vararg keys: String) = keys.forEach { onNodeWithText(it).performClick() }

    private fun ComposeUiTest.shows(vararg texts: String) = texts.forEach { onNodeWithText(it).assertExists() }

    @Test
    fun powerSwitchMutesRestoresAndSwitchesOff() = runComposeUiTest {
        launchOnline()
        showScreen()
        val me = state.myId
        val peer = radio("222222")
        press("静音")
        peer.awaitStatus(me, "muted")
        shows("MUTE 静音")

        val nm = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        // single fails unless the notification with id 10086 has exactly one action with this
        // title.
        val resume = nm.getNotification(10086).actions.single { it.title == "恢复监听" }
        // Hands the action's saved intent straight to the service, as a tap on the notification
        // action would.
        phone.deliver(shadowOf(resume.actionIntent).savedIntent)
        peer.awaitStatus(me, "online")
        shows("ONLINE 待机", "已恢复监听 · 在线待机")

        press("关机")
        // Switching off must unregister from the relay, stop the service and drop every network
        // callback.
        waitFor("the app to leave the relay") { me !in relay.onlineIds() }
        assertNull(phone.service)
        assertEquals(emptySet<Any>(), shadowOf(phone.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks)
        shows("POWER OFF", "拨动顶部开关开机进入待机", "请拨动顶部开关至「待机」")
        // Both number fields fall back to the same dashed placeholder while off.
        assertEquals(2, onAllNodesWithText("--- ---").fetchSemanticsNodes().size)   // my number and the target

        // A bare press and release on the off label makes exactly one busy tone.
        onNodeWithText("对讲机已关机").performTouchInput { down(center); up() }
        waitFor("the busy tone") { busyTones.get() == 1 }
        assertEquals(offText, state.statusBanner)

        press("待机")
        waitFor("the app to come back") { state.connectionState == ONLINE }
        peer.awaitStatus(me, "online")
    }

    @Test
    fun offRefusesThePagerAndMuteFromOffComesUpMuted() = runComposeUiTest {
        storeSettings("power_mode" to "OFF")
        phone.launch()
        showScreen()
        shows("POWER OFF")
        val peer = radio("222222")
        // Sends a pager request straight to the service while it is off, and it is refused with
        // the busy tone.
        WalkieService.sendAction(phone.app, WalkieService.ACTION_SEND_PAGER) {
            putExtra(WalkieService.EXTRA_TARGET_ID, "222222")
            putExtra(WalkieService.EXTRA_PAGER_TEXT, "hi")
        }
        waitFor("the busy tone") { busyTones.get() == 1 }
        assertEquals(offText, state.statusBanner)

        // Choosing mute from off brings the radio online, but a peer's talk request is rejected
        // with reason "muted".
        press("静音")
        waitFor("registration") { state.connectionState == ONLINE }
        peer.send("ptt_start", "to" to state.myId)
        assertEquals("muted", peer.await("ptt_rejected").getString("reason"))
        shows("MUTE 静音", "静音免打扰 · 已上线")
    }

    @Test
    fun talkModesShowTheirTextsAndFmKeepsTheChannel() = runComposeUiTest {
        storeSettings("channel_id" to "4321")
        launchOnline()
        showScreen()
        shows("___ ___", "按住说话 · PTT")
        val peer = radio("222222")
        peer.send("channel_join", "channel" to "4321")
        assertEquals(1, peer.memberCount())

        press("频道·4位")
        // Entering channel mode with stored channel 4321 joins it, so the peer now counts two
        // members.
        assertEquals(2, peer.memberCount())
        waitFor("the join") { state.joinedChannel == "4321" }
        shows("CH 4321", "● 2人在线", "频道 4321 已连通 · 当前 2 人在线", "按住群讲 · CH 4321")

        press("FM电台")
        // FM mode keeps the channel joined, so the push-to-talk label still names CH 4321.
        shows("FM ${state.fmCurrentStation.freqLabel}", "MHz", "⏸ 已暂停", "按住群讲 · CH 4321")

        press("单呼·6位")
        // Going back to direct calls leaves the channel, so the peer is alone again.
        assertEquals(1, peer.memberCount())
        waitFor("the leave") { state.statusBanner == "已切回单呼模式" }
        shows("___ ___", "已切回单呼模式", "按住说话 · PTT")
        assertEquals("DIRECT", phone.app.getSharedPreferences("mellaza_walkie_prefs", 0).getString("talk_mode", null))
    }

    @Test
    fun keypadDialsATargetAndJoinsAndLeavesAChannel() = runComposeUiTest {
        launchOnline()
        showScreen()
        val peer = radio("222222")
        phone.pump(700) { false }                      // past the first status poll; the next is 8 s on
        press("2", "2", "2", "2", "2", "2")
        shows("222 222")
        // The 3 s limit falls inside the poll interval, so the online mark must come from a status
        // request made on dialling.
        waitFor("the status of 222222", 3_000) { onAllNodesWithText("● 在线").fetchSemanticsNodes().isNotEmpty() }
        press("7")
        shows("7__ ___")
        press("退格")
        shows("___ ___")

        peer.send("channel_join", "channel" to "4321")
        assertEquals(1, peer.memberCount())
        // Typing four digits in channel mode joins 4321 at once.
        press("频道·4位", "4", "3", "2", "1")
        assertEquals(2, peer.memberCount())
        waitFor("the member count") { onAllNodesWithText("● 2人在线").fetchSemanticsNodes().isNotEmpty() }
        // Backspace on a full channel leaves it, and the shortened "432" is what gets stored.
        press("退格")
        assertEquals(1, peer.memberCount())
        shows("CH 432_")
        assertEquals("432", phone.app.getSharedPreferences("mellaza_walkie_prefs", 0).getString("channel_id", null))
    }

    @Test
    fun keypadWrapsAFullChannelAndClears() = runComposeUiTest {
        storeSettings("talk_mode" to "CHANNEL", "channel_id" to "4321", "target_id" to "135790")
        launchOnline()
        showScreen()
        waitFor("the stored channel to be rejoined") { state.joinedChannel == "4321" }
        val peer = radio("222222")
        peer.send("channel_join", "channel" to "4321")
        assertEquals(2, peer.memberCount())
        press("5")                                     // "4321" + 5 starts afresh and leaves 4321
        assertEquals(1, peer.memberCount())
        shows("CH 5___")
        // C clears the channel and backspace on an empty field leaves four blanks.
        press("C", "退格")
        shows("CH ____")
        press("单呼·6位", "C")
        shows("___ ___")
        val prefs = phone.app.getSharedPreferences("mellaza_walkie_prefs", 0)
        // Clearing stores empty strings rather than removing the keys.
        assertEquals("" to "", prefs.getString("channel_id", null) to prefs.getString("target_id", null))
    }
}
