/*
 * Plays an internet radio stream with MediaPlayer and reports each state change and message
 * through onStateChanged. tuneAndPlay detaches and releases the previous player, then builds a new
 * one and stores it in player under lock before preparing it asynchronously. Its prepared, error
 * and info listeners act only while their player is still the current one, so callbacks from a
 * player replaced by a retune or stop are dropped. setWalkieInterrupt mutes the stream at once and
 * later fades it back in without stopping it. The fade coroutine and the listeners all read the
 * shared flags userWantsPlaying, walkieInterrupted and streamBuffering.
 */
package com.mellaza.walkie.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import com.mellaza.walkie.data.FmStation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 网络 FM 电台引擎：用 MediaPlayer 播放电台流地址。
 *
 * 对讲避让：
 * 1. MediaPlayer 使用 USAGE_MEDIA；
 * 2. 对讲开始时调用 [setWalkieInterrupt]，立即把音量降到 0 并更新 UI 状态；对讲结束后再渐入恢复；
 * 3. 主动 [stop] 立即释放播放器。
 *
 * 避让期间不会断开或销毁 MediaPlayer，只调节音量。
 */
class FmRadioEngine(
    context: Context,
    private val sfx: RadioSoundEffects,
    private val scope: CoroutineScope,
    private val onStateChanged: (FmPlayState, String?) -> Unit,
) {
    /**
     * The application context is kept, not the context passed in.
     */
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Guards player and focusRequest; the listeners, the detach step and each fade step
     * synchronize on it.
     */
    private val lock = Any()

    private var player: MediaPlayer? = null
    @Volatile private var currentStation: FmStation? = null
    @Volatile private var playState = FmPlayState.STOPPED
    /**
     * Set only by tuneAndPlay and cleared by stop, the error listener and a failed setup; the
     * prepared listener and the fade coroutine check it so late work is dropped after a stop.
     */
    @Volatile private var userWantsPlaying = false
    @Volatile private var walkieInterrupted = false
    /** True from a tune until the stream is prepared, and from a buffering start to its end. */
    @Volatile private var streamBuffering = false

    /** 当前持有的音频焦点请求；为 null 表示尚未申请。 */
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Cancelled by tuneAndPlay, stop and every setWalkieInterrupt call, so at most one fade is
     * pending.
     */
    private var resumeFadeJob: Job? = null

    /**
     * Is false in STOPPED or ERROR even when userWantsPlaying is still true, as after start()
     * fails in the prepared listener.
     */
    val isPlayingOrBuffering: Boolean
        get() = userWantsPlaying &&
            (playState == FmPlayState.PLAYING ||
                playState == FmPlayState.BUFFERING ||
                playState == FmPlayState.DUCKED_BY_WALKIE)

    /**
     * 切台 / 开播。
     * [playStatic] 控制是否在 prepare 之前播一段短电台静电**过渡音**。
     */
    fun tuneAndPlay(station: FmStation, playStatic: Boolean = true) {
        // Stops an earlier fade from raising the volume or reporting PLAYING while the new stream
        // is still buffering.
        resumeFadeJob?.cancel()
        currentStation = station
        userWantsPlaying = true

        // The static is skipped during a walkie talk because FM is meant to be silent then.
        if (playStatic && !walkieInterrupted) {
            // 切台时的电台静电过渡音（在 prepare 之前）
            sfx.playFmTuneStatic()
        }

        // 旧播放器异步释放
        detachAndReleasePlayerAsync()

        // Stays true until the prepared listener starts playback, so a fade that ends first
        // reports BUFFERING.
        streamBuffering = true
        updateState(FmPlayState.BUFFERING, "正在调频至 FM ${station.freqLabel} · ${station.name}...")

        val mp = MediaPlayer()
        try {
            // Does nothing if a focus request is already held; focus is kept across retunes and
            // given up only by stop.
            ensureMusicFocus()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            // 使用带请求头的重载，附带自定义 User-Agent
            mp.setDataSource(appContext, Uri.parse(station.url), STREAM_HEADERS)
            mp.setOnPreparedListener { prepared ->
                synchronized(lock) {
                    // The player was replaced by a retune or a stop came before preparing
                    // finished, so this one is only released.
                    if (player !== prepared || !userWantsPlaying) {
                        releaseQuietlyAsync(prepared)
                        return@setOnPreparedListener
                    }
                    try {
                        // A stream that finishes preparing during a talk starts muted; the fade in
                        // setWalkieInterrupt(false) raises it later.
                        val initialVolume = if (walkieInterrupted) 0f else 1f
                        prepared.setVolume(initialVolume, initialVolume)
                        prepared.start()
                        streamBuffering = false
                        if (walkieInterrupted) {
                            updateState(FmPlayState.DUCKED_BY_WALKIE, "对讲优先 · FM 已暂避")
                        } else {
                            updateState(FmPlayState.PLAYING, null)
                        }
                    } catch (t: Throwable) {
                        Log.w(TAG, "Start FM failed: ${t.message}")
                        updateState(FmPlayState.ERROR, "电台启动失败，请换一个频道")
                    }
                }
            }
            mp.setOnErrorListener { errPlayer, what, extra ->
                synchronized(lock) {
                    if (player === errPlayer) {
                        Log.w(TAG, "FM stream error what=$what extra=$extra url=${station.url}")
                        // Detaching sets player to null first, so any later callback from this
                        // player fails the identity check.
                        detachAndReleasePlayerAsync()
                        userWantsPlaying = false
                        updateState(FmPlayState.ERROR, "当前电台信号不稳定，请切台重试")
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // its completion listener.
                true
            }
            mp.setOnInfoListener { infoPlayer, what, _ ->
                if (player === infoPlayer) {
                    when (what) {
                        MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                            streamBuffering = true
                            // During a talk the UI stays on DUCKED_BY_WALKIE, but the flag is
                            // still recorded so the end of the fade can report BUFFERING.
                            if (!walkieInterrupted) updateState(FmPlayState.BUFFERING, "缓冲中...")
                        }
                        MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                            streamBuffering = false
                            if (walkieInterrupted) {
                                updateState(FmPlayState.DUCKED_BY_WALKIE, "对讲优先 · FM 已暂避")
                            } else {
                                updateState(FmPlayState.PLAYING, null)
                            }
                        }
                    }
                }
                false
            }
            // Assigned before prepareAsync so the prepared listener's identity check matches this
            // player.
            synchronized(lock) { player = mp }
            mp.prepareAsync()
        } catch (t: Throwable) {
            Log.e(TAG, "Prepare FM failed: ${t.message}")
            releaseQuietlyAsync(mp)
            userWantsPlaying = false
            updateState(FmPlayState.ERROR, "电台流地址无法打开，请切台")
        }
    }

    /** 停止 FM 并释放播放器与音频焦点。 */
    fun stop() {
        // Without this, a pending fade could report PLAYING after the stop.
        resumeFadeJob?.cancel()
        userWantsPlaying = false
        detachAndReleasePlayerAsync()
        abandonMusicFocus()
        updateState(FmPlayState.STOPPED, null)
    }

    /**
     * 对讲开始时调用：立即把音量降为 0 并降级 UI；
     * 对讲结束时调用：渐入恢复。
     * 注意：这里**只**调音量，不调 stop/start。
     */
    fun setWalkieInterrupt(active: Boolean) {
        // Recorded before the early return so a later tuneAndPlay knows to start muted and skip
        // the static.
        walkieInterrupted = active
        resumeFadeJob?.cancel()
        // With nothing playing there is nothing to mute and no fade is started.
        if (!userWantsPlaying) return

        synchronized(lock) {
            val mp = player ?: return
            if (active) {
                try {
                    mp.setVolume(0f, 0f)
                } catch (_: Throwable) {}
                // An ERROR or STOPPED state is left as it is; only active playback is shown as
                // ducked.
                if (playState == FmPlayState.PLAYING || playState == FmPlayState.BUFFERING) {
                    updateState(FmPlayState.DUCKED_BY_WALKIE, "对讲优先 · FM 已暂避")
                }
            } else {
                // 抬起：延迟 700ms 后分 8 步渐入恢复音量
                resumeFadeJob = scope.launch {
                    // Timing: 700 ms of silence, then 8 steps of 50 ms at volumes 0.125, 0.25 …
                    // 1.0, so PLAYING (or BUFFERING while the stream is not ready) is reported
                    // about 1.1 s after release.
                    delay(700)
                    // Checked again after the delay because a new talk or a stop may have happened
                    // in the meantime.
                    if (!isActive || walkieInterrupted || !userWantsPlaying) return@launch
                    val steps = 8
                    for (i in 1..steps) {
                        if (!isActive || walkieInterrupted || !userWantsPlaying) return@launch
                        // For example, i = 1 gives 0.125, i = 4 gives 0.5 and i = 8 gives full
                        // volume 1.0.
                        val v = i.toFloat() / steps
                        // player is read again at each step, so after a stop it is null and the
                        // step does nothing.
                        synchronized(lock) { try { player?.setVolume(v, v) } catch (_: Throwable) {} }
                        delay(50)
                    }
                    if (!walkieInterrupted && userWantsPlaying) {
                        if (streamBuffering) updateState(FmPlayState.BUFFERING, "缓冲中...")
                        else updateState(FmPlayState.PLAYING, null)
                    }
                }
            }
        }
    }

    /** 释放资源，等同于 [stop]。 */
    fun release() {
        stop()
    }

    /**
     * Detaches under the lock but releases outside it, so the listeners see null at once while the
     * slow release runs on another thread.
     */
    private fun detachAndReleasePlayerAsync() {
        val toRelease = synchronized(lock) {
            val old = player
            player = null
            old
        }
        if (toRelease != null) releaseQuietlyAsync(toRelease)
    }

    private fun releaseQuietlyAsync(mp: MediaPlayer) {
        // Each step is caught on its own, so a failing stop() still lets reset() and release()
        // run.
        scope.launch(Dispatchers.IO) {
            try {
                if (mp.isPlaying) mp.stop()
            } catch (_: Throwable) {}
            try { mp.reset() } catch (_: Throwable) {}
            try { mp.release() } catch (_: Throwable) {}
        }
    }

    /**
     * The callback runs on the caller's thread, which may be a MediaPlayer listener thread or the
     * fade coroutine's dispatcher.
     */
    private fun updateState(next: FmPlayState, message: String?) {
        playState = next
        onStateChanged(next, message)
    }

    private fun ensureMusicFocus() {
        synchronized(lock) {
            // Requests focus once per play session; a second tune reuses the held request.
            if (focusRequest != null) return
            try {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                // lateinit lets the focus listener refer to the request it belongs to, so it
                // ignores callbacks from a request that has already been abandoned.
                lateinit var req: AudioFocusRequest
                req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener { changeType ->
                        // 长时间丢失焦点时停止 FM（对讲避让期间除外）
                        if (focusRequest !== req) return@setOnAudioFocusChangeListener
                        // Only a permanent loss stops FM; transient losses are ignored, and so is
                        // any loss during a walkie talk.
                        if (changeType == AudioManager.AUDIOFOCUS_LOSS && !walkieInterrupted) {
                            stop()
                        }
                    }
                    .build()
                focusRequest = req
                audioManager.requestAudioFocus(req)
            } catch (_: Throwable) {
                // 焦点申请失败不影响播放，仅影响系统层协调
            }
        }
    }

    private fun abandonMusicFocus() {
        synchronized(lock) {
            val req = focusRequest ?: return
            // Cleared before abandoning so the focus listener's identity check rejects any
            // callback that arrives late.
            focusRequest = null
            try {
                audioManager.abandonAudioFocusRequest(req)
            } catch (_: Throwable) {}
        }
    }

    companion object {
        private const val TAG = "FmRadioEngine"
        // 拉流时附带的请求头（自定义 User-Agent）
        private val STREAM_HEADERS = mapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android 14) MellaZa/1.4",
        )
    }
}
