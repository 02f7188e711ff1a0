package com.mellaza.walkie.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * 电台音效：全部在代码里合成（正弦提示音、按键咔哒、静电噪声），
 * 依次写进一条常驻的流式 AudioTrack，写入在后台线程进行。
 * [isEnabled] 为 false 时所有 play* 直接返回，什么也不播。
 */
class RadioSoundEffects(context: Context) {

    @Volatile var isEnabled = true

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "radio-sfx") }
    private var track: AudioTrack? = null // 仅在 executor 上访问

    fun playKeyClick() = play(KEY_CLICK)
    fun playBusyTone() = play(BUSY_TONE)
    fun playPttStart() = play(PTT_START)
    fun playPttEnd() = play(PTT_END)
    fun playPagerBeep() = play(PAGER_BEEP)
    fun playPagerSent() = play(PAGER_SENT)
    fun playFmTuneStatic() = play(FM_TUNE_STATIC)

    fun shutdown() {
        executor.execute {
            track?.release()
            track = null
        }
        executor.shutdown()
    }

    private fun play(pcm: ShortArray) {
        if (!isEnabled || executor.isShutdown) return
        executor.execute {
            runCatching {
                val out = track ?: openPcmTrack(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION, AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .also { track = it }
                out.write(pcm.toPcmBytes(), 0, pcm.size * 2)
            }.onFailure { Log.w(TAG, "sfx failed: ${it.message}") }
        }
    }

    private companion object {
        const val TAG = "RadioSoundEffects"
        const val RATE = WalkieAudioEngine.SAMPLE_RATE

        fun samples(ms: Int) = RATE * ms / 1000

        /** 两端 3 ms 线性渐变，避免爆音。 */
        fun fade(i: Int, n: Int) = min(1.0, min(i, n - 1 - i) / (RATE * 0.003))

        fun tone(hz: Double, ms: Int, volume: Double = 0.45): ShortArray {
            val n = samples(ms)
            return ShortArray(n) { i -> (sin(2 * PI * hz * i / RATE) * volume * fade(i, n) * 32767).toInt().toShort() }
        }

        fun noise(ms: Int, volume: Double): ShortArray {
            val n = samples(ms)
            return ShortArray(n) { i -> ((Random.nextDouble() * 2 - 1) * volume * fade(i, n) * 32767).toInt().toShort() }
        }

        fun silence(ms: Int) = ShortArray(samples(ms))

        val KEY_CLICK = tone(2000.0, 8, 0.6)
        /** 三声 480 Hz 忙音。 */
        val BUSY_TONE = List(3) { tone(480.0, 150) + silence(100) }.reduce(ShortArray::plus)
        val PTT_START = tone(1200.0, 50) + tone(1800.0, 70)
        /** roger 提示音 + 一小段静噪尾音。 */
        val PTT_END = tone(1800.0, 60) + tone(1200.0, 90) + noise(60, 0.12)
        val PAGER_BEEP = List(4) { tone(2400.0, 100) + silence(70) }.reduce(ShortArray::plus)
        val PAGER_SENT = tone(1000.0, 70) + silence(30) + tone(1500.0, 110)
        val FM_TUNE_STATIC = noise(350, 0.3)
    }
}
