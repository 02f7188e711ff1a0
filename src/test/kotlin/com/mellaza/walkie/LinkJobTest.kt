/*
 * Tests the ongoing and pager notifications and how the link recovers after it drops. Helpers read
 * the ongoing notification by its ID and tap its actions by replaying their saved PendingIntent.
 * They also send FM actions to the service, and cut the relay and bring it back on the same port.
 * The outage tests time each gap with the wall clock while the phone's loop is pumped, and assert
 * windows around the expected back-off delays.
 */
package com.mellaza.walkie

import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.mellaza.walkie.data.ConnectionState.OFFLINE
import com.mellaza.walkie.data.ConnectionState.ONLINE
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.relay.RelayServer
import com.mellaza.walkie.service.WalkieService
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Job 15 (foreground and pager notifications) and job 16 (connection upkeep). */
@OptIn(ExperimentalTestApi::class)
class LinkJobTest : WalkieTestBase() {
    /**
     * A getter, so each use reads the shadow of the current app's NotificationManager.
     */
    private val notes get() = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
    /**
     * The ongoing notification is looked up under ID 10086 and the pager alert, checked later,
     * under 10087; null means nothing is posted there.
     */
    private fun ongoing(): Notification? = notes.getNotification(10086)
    private fun Notification?.text() = this?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Compares EXTRA_TEXT exactly and keeps pumping until the service has updated the text.
     */
    private fun shows(text: String) = waitFor("notification \"$text\"") { ongoing().text() == text }

    /** Taps the notification's action [index] (0 mute, 1 power off), as Android hands its PendingIntent over. */
    private fun tapAction(index: Int, title: String) {
        // Throws if no ongoing notification is posted. The title check fails the test if the
        // actions' order changes.
        val action = ongoing()!!.actions[index]
        assertEquals(title, action.title)
        // Robolectric keeps the intent wrapped by the PendingIntent, and delivering it to the
        // phone stands for the system firing the action.
        phone.deliver(shadowOf(action.actionIntent).savedIntent)
    }

    private fun fm(action: String) = WalkieService.sendAction(phone.app, action)

    /**
     * The new server binds the same port, so the app's fixed URL reaches it again; the old relay
     * must already be shut down, or the bind cannot succeed.
     */
    private fun restartRelay() { relay = RelayServer(port).also { it.startAndWait() } }

    /** Drops the link, restarts the relay after [downMs] and returns how long the app took to come back. */
    private fun outage(downMs: Long = 0): Long {
        relay.shutdown()
        waitFor("link lost") { state.connectionState == OFFLINE }
        // The clock starts only once OFFLINE has been seen, so the time returned leaves out how
        // long the loss took to be noticed.
        val lost = System.currentTimeMillis()
        // Keeps the port closed for downMs while the phone keeps running, so any retry that falls
        // in that window fails.
        phone.pump(downMs) { false }
        restartRelay()
        waitFor("reconnect") { state.connectionState == ONLINE }
        return System.currentTimeMillis() - lost
    }

    @Test
    fun notificationFollowsTheState() = runComposeUiTest {
        storeSettings("my_id" to "246810", "talk_mode" to "CHANNEL", "channel_id" to "4321")
        launchOnline()
        showScreen()
        // Only the phone is in channel 4321 at this point, so the count in the text is 1.
        shows("频道 4321 (1人在线) · 本机 246 810")
        val bob = radio("135790")
        bob.send("channel_join", "channel" to "4321")
        shows("频道 4321 (2人在线) · 本机 246 810")
        bob.send("channel_ptt_start", "channel" to "4321")
        shows("频道 4321 · 135790 正在发言...")
        bob.send("channel_ptt_stop")
        shows("频道 4321 (2人在线) · 本机 246 810")

        // An incoming pager replaces the channel text with the unread notice and also posts a
        // separate alert under ID 10087.
        bob.send("pager_send", "to" to "246810", "text" to "hi", "msg_id" to "m1")
        shows("您有一条消息待查看（共 1 条未读）")
        val alert = notes.getNotification(10087)
        assertEquals("寻呼机来信 · 135790", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Opening the inbox marks the message read; that brings back the channel text and removes
        // the alert.
        onNodeWithText("BB消息").performClick()
        shows("频道 4321 (2人在线) · 本机 246 810")
        assertNull(notes.getNotification(10087))

        tapAction(0, "静音")
        shows("本机 246 810 · 静音免打扰")
        // Each poll sends a fresh query_status, because each await takes one status_result from
        // the queue.
        waitFor("the relay to see 246810 muted") {
            bob.send("query_status", "ids" to JSONArray(listOf("246810")))
            bob.await("status_result").getJSONObject("statuses").getString("246810") == "muted"
        }
        // The toggle is sent twice: the first shows the FM text, the second turns FM off, after
        // which the muted text must come back.
        fm(WalkieService.ACTION_FM_TOGGLE)
        waitFor("FM text") { ongoing().text()!!.startsWith("📻 FM ") }
        fm(WalkieService.ACTION_FM_TOGGLE)
        shows("本机 246 810 · 静音免打扰")

        // Power off stops the service, which removes the ongoing notification and closes the link,
        // so the relay drops the ID.
        tapAction(1, "关机")
        assertNull(phone.service)
        assertNull(ongoing())
        waitFor("the relay to drop 246810") { "246810" !in relay.onlineIds() }
    }

    @Test
    fun reconnectsAfterTheLinkDrops() {
        storeSettings("my_id" to "246810")
        launchOnline()
        relay.shutdown()
        shows("本机 246 810 · 等待网络重连")
        val lost = System.currentTimeMillis()
        restartRelay()
        shows("本机 246 810 · 在线待机监听中")
        val took = System.currentTimeMillis() - lost
        // The relay comes back right after the loss is seen, so the reconnect lands on the first
        // retry, about 1.5 s after the loss; the window leaves slack on both sides.
        assertTrue("came back after $took ms", took in 1_200..2_900)
        assertEquals(setOf("246810"), relay.onlineIds())
    }

    @Test
    fun backOffDoublesAndStartsAfreshAfterSuccess() {
        launchOnline()
        // The retry at 1.5 s meets a closed port; the next waits 3 s more.
        val second = outage(downMs = 2_200)
        assertTrue("second retry after $second ms", second in 4_000..6_000)
        // No downtime this time. A reset delay brings the link back at the first retry, well under
        // 4 s, while a delay still doubled from before would not.
        val afresh = outage()
        assertTrue("retry after success came after $afresh ms", afresh < 4_000)
    }

    @Test
    fun reconnectsAtOnceWhenTheNetworkReturns() {
        launchOnline()
        relay.shutdown()
        waitFor("link lost") { state.connectionState == OFFLINE }
        phone.pump(2_200) { false }           // first retry failed; the next is ~2.3 s away
        restartRelay()
        // single() fails unless the app registered exactly one network callback; calling
        // onAvailable stands for the network coming back.
        val callback = shadowOf(phone.app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(1))
        // The 1,500 ms limit is shorter than the back-off still pending, so passing shows that the
        // callback reconnects at once.
        waitFor("reconnect before the back-off ends", timeoutMs = 1_500) { state.connectionState == ONLINE }
    }

    @Test
    fun statusQueriesRepeatWhileOnline() = runComposeUiTest {
        storeSettings("target_id" to "135790")
        launchOnline()
        showScreen()
        // 135790 is not registered yet, so the first answer reports it OFFLINE.
        waitFor("first status") { state.peerStatuses["135790"] == PeerStatus.OFFLINE }
        phone.pump(1_000) { false }           // past the query 600 ms after open
        // The peer registers only after the first query, so only a repeated query can report it
        // ONLINE.
        radio("135790")
        waitFor("the poll to see 135790 online") { state.peerStatuses["135790"] == PeerStatus.ONLINE }
        onNodeWithText("● 在线").assertExists()
    }
}
