/*
 * Tests the walkie audio path under Robolectric, where the shadow AudioRecord and AudioTrack stand
 * in for the microphone and the speaker. The first test encodes a tone with the IMA ADPCM codec
 * and decodes it again. The second captures a synthetic 1 kHz microphone tone into frames with one
 * WalkieAudioEngine, then feeds those frames to a second engine and checks the played PCM with a
 * Goertzel filter. The third checks that the sound effects write nothing while disabled.
 */
package com.mellaza.walkie.audio

import android.Manifest
import com.mellaza.walkie.audio.WalkieAudioEngine.Companion.FRAME_SAMPLES
import com.mellaza.walkie.audio.WalkieAudioEngine.Companion.SAMPLE_RATE
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class WalkieAudioEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Amplitude 8000 leaves headroom below Short.MAX_VALUE; [from] continues the phase, so
     * successive microphone reads join into one unbroken sine.
     */
    private fun sine(hz: Double, n: Int, from: Int = 0) =
        ShortArray(n) { i -> (8000 * sin(2 * PI * hz * (from + i) / SAMPLE_RATE)).toInt().toShort() }

    /** Goertzel：[pcm] 在 [hz] 处的能量。 */
    private fun power(pcm: ShortArray, hz: Double): Double {
        // Goertzel recurrence: c = 2cos(2πf/rate), and after the loop s1²+s2²−c·s1·s2 is the
        // squared magnitude at that frequency.
        val c = 2 * cos(2 * PI * hz / SAMPLE_RATE)
        var s1 = 0.0
        var s2 = 0.0
        for (x in pcm) { val s = x + c * s1 - s2; s2 = s1; s1 = s }
        return s1 * s1 + s2 * s2 - c * s1 * s2
    }

    /**
     * Polls every 10 ms for up to 5 s, then asserts once more, so a timeout fails the test instead
     * of passing silently.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(condition())
    }

    @Test
    fun adpcmRoundTripKeepsToneAndEachFrameDecodesAlone() {
        val tone = sine(1000.0, FRAME_SAMPLES * 10)
        val state = ImaAdpcm.State()
        val frames = tone.toList().chunked(FRAME_SAMPLES) { ImaAdpcm.encode(it.toShortArray(), state) }
        // Each frame is the header plus 4 bits per sample, so FRAME_SAMPLES / 2 bytes of payload.
        assertEquals(ImaAdpcm.HEADER_BYTES + FRAME_SAMPLES / 2, frames[0].size)

        // 倒序逐帧解码：每帧只靠自己的帧头。
        val decoded = frames.reversed().map { ImaAdpcm.decode(it) }.reversed().reduce(ShortArray::plus)
        assertEquals(tone.size, decoded.size)
        val signal = tone.sumOf { it.toDouble() * it }
        val error = tone.indices.sumOf { val d = (tone[it] - decoded[it]).toDouble(); d * d }
        // An SNR above 20 dB means the squared error is less than 1% of the signal energy.
        assertTrue("SNR too low", 10 * log10(signal / error) > 20)
    }

    @Test
    fun toneIntoOneMicComesOutOfTheOtherSpeaker() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var phase = 0
        val mic = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                sine(1000.0, size, phase).copyInto(buffer, offset)
                phase += size
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { mic }
        val sfx = RadioSoundEffects(app).apply { isEnabled = false }

        val frames = LinkedBlockingQueue<ByteArray>()
        val sender = WalkieAudioEngine(app, sfx) {}
        assertTrue(sender.startCapture { frames.add(it) })
        // Each poll waits up to 5 s, and checkNotNull fails the test if a frame never arrives.
        val sent = List(25) { checkNotNull(frames.poll(5, TimeUnit.SECONDS)) }
        sender.release()

        val played = ByteArrayOutputStream()
        val levels = CopyOnWriteArrayList<Float>()
        // Collects every byte written to any AudioTrack; the effects were disabled at 78, so only
        // engine playback lands here.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.write(data) }
        val receiver = WalkieAudioEngine(app, sfx) { levels.add(it) }
        receiver.startPlayback()
        sent.forEach(receiver::feedAudioPacket)
        receiver.stopPlayback()
        // Waits until the last level reported is 0 before the played bytes are read.
        waitFor { levels.lastOrNull() == 0f }
        receiver.release()

        // 16-bit PCM takes 2 bytes per sample, so each packet must yield exactly FRAME_SAMPLES
        // samples, with none padded or lost.
        assertEquals(sent.size * FRAME_SAMPLES * 2, played.size())
        val pcm = ShortArray(played.size() / 2).also {
            ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it)
        }.copyOfRange(FRAME_SAMPLES, played.size() / 2)
        val tonePower = power(pcm, 1000.0)
        for (other in listOf(300.0, 500.0, 1500.0, 2000.0, 3000.0)) {
            // The tone must carry more than 50 times the power of each other frequency, about 17
            // dB.
            assertTrue("$other Hz rivals the tone", tonePower > 50 * power(pcm, other))
        }
        assertTrue("level meter did not move", levels.max() > 0.2f)
    }

    @Test
    fun soundEffectsAreSilentWhileDisabled() {
        val writes = CopyOnWriteArrayList<Int>()
        // Records the size of each AudioTrack write, one entry per write.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> writes.add(data.size) }
        val sfx = RadioSoundEffects(app).apply { isEnabled = false }
        sfx.playKeyClick(); sfx.playBusyTone(); sfx.playPttStart(); sfx.playPttEnd()
        sfx.playPagerBeep(); sfx.playPagerSent(); sfx.playFmTuneStatic()

        // 音效按顺序在一条线程上写出：若关闭时有漏网的，会先于下面这一声出现。
        sfx.isEnabled = true
        sfx.playKeyClick()
        waitFor { writes.isNotEmpty() }
        // The extra 100 ms lets any later write show up before the count is checked.
        Thread.sleep(100)
        sfx.shutdown()
        // Exactly one write, the click played after enabling.
        assertEquals(1, writes.size)
    }
}
