/*
 * Tests push-to-talk in both directions and the rules that refuse it. The phone's microphone is
 * fed a 1 kHz sine. Audio that reaches another radio is decoded from its IMA ADPCM frames. Audio
 * the phone plays is caught by an AudioTrack listener that sorts writes by thread name into
 * busy-tone counts and speaker buffers. A Goertzel check tells the tone apart from anything else.
 * Presses arrive as touch events on the screen or as intents to WalkieService, and each banner
 * wait checks the status text and the running busy-tone count together.
 */
package com.mellaza.walkie

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.audio.ImaAdpcm
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.relay.RelayServer
import com.mellaza.walkie.service.WalkieService
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** Jobs 5–7: push-to-talk to a number and on a channel, receiving, and the rules they rest on. */
@OptIn(ExperimentalTestApi::class)
class TalkJobTest : WalkieTestBase() {
    /**
     * A running total over the whole test, so each refusal that plays the busy tone raises the
     * count banner expects by one.
     */
    private val busyTones = AtomicInteger()
    /**
     * The raw bytes of each playback write, in order.
     */
    private val speaker = ConcurrentLinkedQueue<ByteArray>()

    @Before
    fun listen() = ShadowAudioTrack.addAudioDataListener { _, data, _ ->
        // Tones and voice are written from their own threads; only the busy tone is 0.75 s long.
        when (Thread.currentThread().name) {
            "radio-sfx" -> if (data.size == 24_000) busyTones.incrementAndGet()
            "walkie-playback" -> speaker += data
        }
    }

    /**
     * Sample n of a 1 kHz sine sampled at 16 kHz with amplitude 8000, so each period is 16
     * samples.
     */
    private fun tone(n: Long) = (8000 * sin(2 * PI * 1000 * n / 16_000)).toInt().toShort()

    /** True when [pcm] is the 1 kHz tone: Goertzel power at 1 kHz far above that at 1.5 kHz. */
    private fun isTone(pcm: ShortArray): Boolean {
        fun power(hz: Double): Double {
            // The Goertzel coefficient 2cos(2πf/16000); for 1 kHz that is 2cos(π/8) ≈ 1.848.
            val c = 2 * cos(2 * PI * hz / 16_000)
            var s1 = 0.0
            var s2 = 0.0
            for (x in pcm) { val s = x + c * s1 - s2; s2 = s1; s1 = s }
            // The squared magnitude at frequency hz, taken from the last two states of the
            // recurrence.
            return s1 * s1 + s2 * s2 - c * s1 * s2
        }
        // A factor of 50 requires the 1 kHz power to dominate; silence or broadband sound, with
        // similar power at both frequencies, fails.
        return power(1000.0) > 50 * power(1500.0)
    }

    /**
     * Waits up to 5 s for each frame and fails if one is missing. The first two frames are dropped
     * and the rest joined into one array, so count must be at least 3 or reduce throws.
     */
    private fun Radio.heard(count: Int) = List(count) { ImaAdpcm.decode(checkNotNull(frames.poll(5, SECONDS))) }
        .drop(2).reduce(ShortArray::plus)

    /**
     * press only puts the finger down, so the button stays held until release lifts it; release
     * finds the button by the label it shows while held.
     */
    private fun ComposeUiTest.press(label: String) = onNodeWithText(label).performTouchInput { down(center) }
    private fun ComposeUiTest.release() = onNodeWithText("松开结束", substring = true).performTouchInput { up() }
    /**
     * A press and release in one gesture, used where the press is refused at once.
     */
    private fun ComposeUiTest.tap(label: String) = onNodeWithText(label).performTouchInput { down(center); up() }

    /**
     * Builds the intent the service gets for a PTT press; channel = true puts the ID under the
     * channel extra instead of the target extra.
     */
    private fun pttIntent(target: String, channel: Boolean = false) = phone.deliver(
        Intent(phone.app, WalkieService::class.java).setAction(WalkieService.ACTION_PTT_DOWN)
            .putExtra(WalkieService.EXTRA_IS_CHANNEL, channel)
            .putExtra(if (channel) WalkieService.EXTRA_CHANNEL_ID else WalkieService.EXTRA_TARGET_ID, target),
    )

    /**
     * With busy given, also waits until exactly that many busy tones have been counted.
     */
    private fun banner(text: String, busy: Int? = null) = waitFor(text) {
        state.statusBanner == text && (busy == null || busyTones.get() == busy)
    }

    @Test
    fun directPushToTalkSendsTheMicrophoneToTheCalledRadio() = runComposeUiTest {
        storeSettings("target_id" to "222222")
        launchOnline()
        val peer = radio("222222")
        // Every sample the app reads from the microphone comes from tone(n).
        phone.microphone = ::tone
        showScreen()
        press("按住说话 · PTT")
        // The call reaches the peer with the phone's own ID in "from".
        assertEquals(state.myId, peer.await("incoming_start").getString("from"))
        waitFor("transmitting") { state.talkState == TalkState.TRANSMITTING }
        onNodeWithText("TX 发射中").assertExists()
        // Of 10 frames, two are dropped, leaving eight frames of audio for the check.
        assertTrue(isTone(peer.heard(10)))
        release()
        peer.await("incoming_stop")
        banner("发射完毕 · 在线待机")
        onNodeWithText("发射完毕 · 在线待机").assertExists()
    }

    @Test
    fun channelPushToTalkReachesTheListenersAndTheirTalkIsHeard() = runComposeUiTest {
        storeSettings("talk_mode" to "CHANNEL", "channel_id" to "4321")
        launchOnline()
        // With the phone, these two radios make three members in 4321.
        val (a, b) = listOf(radio("111111"), radio("333333"))
        listOf(a, b).forEach { it.send("channel_join", "channel" to "4321") }
        waitFor("three members") { state.channelMemberCount == 3 }
        phone.microphone = ::tone
        showScreen()
        press("按住群讲 · CH 4321")
        listOf(a, b).forEach { assertEquals(state.myId, it.await("channel_incoming_start").getString("from")) }
        // The banner counts the listeners, not the talker, so it shows 2.
        banner("▶ 频道 4321 广播中（2 人正在收听）")
        assertTrue(isTone(b.heard(8)))
        release()
        a.await("channel_incoming_stop")
        // Now a listener talks: the phone receives on the channel, then returns to standby.
        a.send("channel_ptt_start", "channel" to "4321")
        waitFor("receiving") { state.talkState == TalkState.RECEIVING }
        onNodeWithText("CH 4321").assertExists()
        onNodeWithText("◀ 111111 发言").assertExists()
        a.send("channel_ptt_stop")
        banner("频道 4321 · 111111 发言结束（3 人在线）")
        onNodeWithText("频道 4321 · 111111 发言结束（3 人在线）").assertExists()
    }

    @Test
    fun receivingPlaysTheCallDucksFmAndOffersTheCallback() = runComposeUiTest {
        launchOnline()
        // FM is started first so that the call can be seen ducking it.
        phone.deliver(Intent(phone.app, WalkieService::class.java).setAction(WalkieService.ACTION_FM_TOGGLE))
        waitFor("FM playing") { state.fmPlayState == FmPlayState.PLAYING }
        val caller = radio("333333")
        showScreen()
        caller.send("ptt_start", "to" to state.myId)
        caller.await("ptt_granted")
        waitFor("receiving") { state.talkState == TalkState.RECEIVING }
        assertEquals(FmPlayState.DUCKED_BY_WALKIE, state.fmPlayState)
        val encoder = ImaAdpcm.State()
        // 60 frames of 320 samples are 20 ms each at 16 kHz, 1.2 s in all, enough for talkSeconds
        // to reach 1. The encoder state is carried from frame to frame.
        for (f in 0L until 60) caller.client.sendBinary(ImaAdpcm.encode(ShortArray(320) { tone(f * 320 + it) }, encoder))
        waitFor("the call to be played, a level and a second") {
            speaker.size >= 60 && state.audioLevel > 0.3f && state.talkSeconds == 1
        }
        // Each speaker write is little-endian 16-bit PCM; it is turned back into samples, and the
        // first two writes are skipped.
        val played = speaker.drop(2).map { b -> ShortArray(b.size / 2).also { ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) } }
        assertTrue(isTone(played.reduce(ShortArray::plus)))
        listOf("RX 接收中", "333 333", "SPK", "00:01").forEach { onNodeWithText(it).assertExists() }
        caller.send("ptt_stop", "to" to state.myId)
        banner("来自 333333 的呼叫已结束")
        // When the call ends, FM goes back from ducked to playing.
        waitFor("FM back") { state.fmPlayState == FmPlayState.PLAYING }
        // The callback button dials the caller: it sets the target and switches to direct mode.
        onNodeWithText("回呼 333333").performClick()
        waitFor("the caller dialled") { state.targetId == "333333" && state.talkMode == TalkMode.DIRECT }
        onNodeWithText("333 333").assertExists()
    }

    /** preCheckPtt's order: not connected, then no microphone, then receiving; the number's length last. */
    @Test
    fun refusalsComeInTheirOrderWithTheBusyTone() = runComposeUiTest {
        // A two-digit target fails only the length check, which runs last, so it is the first
        // refusal here.
        storeSettings("target_id" to "12")
        launchOnline()
        val caller = radio("333333")
        showScreen()
        tap("按住说话 · PTT")
        banner("请先输入 6 位对方号码", busy = 1)
        caller.send("ptt_start", "to" to state.myId)
        waitFor("receiving") { state.talkState == TalkState.RECEIVING }
        // While receiving, the button shows another label; the receiving refusal now comes ahead
        // of the short number.
        tap("正在接收发言...")
        banner("正在接收对方发言，请等对方松手后抢麦", busy = 2)
        // The microphone permission is revoked while still receiving, and its refusal is shown, so
        // it ranks above receiving.
        shadowOf(phone.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tap("正在接收发言...")
        banner("缺少麦克风权限，请先授权", busy = 3)
        relay.stop(1000)
        waitFor("the link lost") { state.connectionState == ConnectionState.OFFLINE }
        // The relay's port now answers no handshake, so the phone's reconnects hang.
        ServerSocket().use { hole ->
            hole.reuseAddress = true
            // reuseAddress lets this socket take the port the relay just released; connections
            // wait unanswered, so the phone cannot come back online during the tap.
            hole.bind(InetSocketAddress("127.0.0.1", port))
            // Not connected is refused first, even though the microphone permission is still
            // denied.
            tap("按住说话 · PTT")
            banner("未连接到中转服务器，无法发射", busy = 4)
        }
    }

    @Test
    fun serverRejectionsGiveTheBusyToneAndTheirTexts() {
        launchOnline()
        val (talker, muted) = listOf(radio("111111"), radio("444444"))
        muted.send("set_mode", "mode" to "mute")
        talker.send("channel_ptt_start", "channel" to "4321")
        // 111111 now holds channel 4321, so both a direct call to it and the channel are refused
        // as busy.
        talker.await("ptt_granted")
        // 555555 never registered.
        pttIntent("555555")
        banner("对方 555555 当前离线", busy = 1)
        pttIntent("111111")
        banner("对方 111111 正在通话中", busy = 2)
        pttIntent("444444")
        banner("对方 444444 已开启静音免打扰", busy = 3)
        pttIntent("4321", channel = true)
        banner("频道忙 · 111111 正在发言", busy = 4)
        // None of the four refusals left the phone transmitting.
        assertEquals(TalkState.IDLE, state.talkState)
    }

    /** A grant for a press already released is answered with a stop and never transmits. */
    @Test
    fun aStaleGrantIsStoppedAndNeverTransmits() {
        launchOnline()
        val peer = radio("222222")
        // The relay is held until the press and its release have both been handled.
        val relayLock = RelayServer::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(relay)
        synchronized(relayLock) {
            pttIntent("222222")
            // Both intents are handled while the relay is blocked, so its grant comes after the
            // release.
            phone.deliver(Intent(phone.app, WalkieService::class.java).setAction(WalkieService.ACTION_PTT_UP))
        }
        peer.await("incoming_start")
        peer.await("incoming_stop")
        // pump returns true only if the condition becomes true, so false means the state stayed
        // IDLE for the whole 500 ms.
        assertFalse(phone.pump(500) { state.talkState != TalkState.IDLE })
        // No audio frame reached the peer.
        assertTrue(peer.frames.isEmpty())
    }

    @Test
    fun anInterruptedTalkEndsWithTheBusyToneAndItsReason() {
        launchOnline()
        val (muting, leaving) = listOf(radio("222222"), radio("333333"))
        phone.microphone = ::tone
        // The same call is made twice: the first peer mutes mid-call, the second disconnects, and
        // each has its own banner.
        for ((peer, text) in listOf(muting to "对方已切换为静音模式", leaving to "对方已离线，通话中断")) {
            pttIntent(peer.id)
            waitFor("the microphone live") { state.talkState == TalkState.TRANSMITTING && state.audioLevel > 0.3f }
            if (peer === muting) peer.send("set_mode", "mode" to "mute") else peer.client.close(1000, "gone")
            // The busy-tone count runs across both rounds, so it is 1 and then 2.
            banner(text, busy = if (peer === muting) 1 else 2)
            // Ending requires the microphone to stop as well, with the level back at 0.
            waitFor("the microphone off") { state.talkState == TalkState.IDLE && state.audioLevel == 0f }
        }
    }
}
