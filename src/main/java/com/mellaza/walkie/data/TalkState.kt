package com.mellaza.walkie.data

/**
 * Ordinals follow declaration order, so reordering changes any stored or compared ordinal.
 */
enum class TalkState {
    IDLE,         // 空闲
    REQUESTING_TX, // 请求发射
    TRANSMITTING,  // 正在发射中
    RECEIVING,    // 正在收听对方
}
