package com.mellaza.walkie.audio

/** FM 电台播放状态，供 UI 层观察。 */
enum class FmPlayState { STOPPED, BUFFERING, PLAYING, DUCKED_BY_WALKIE, ERROR }
