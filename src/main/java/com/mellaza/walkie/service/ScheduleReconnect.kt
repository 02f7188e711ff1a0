/*
 * Waits the given time, then reconnects the service's WebSocket once, unless the scope was
 * cancelled meanwhile or the power mode is OFF.
 */
package com.mellaza.walkie.service

import com.mellaza.walkie.data.PowerMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 等待 delayMs 后，若协程仍活跃且电源模式不是 OFF，则重新建立 WebSocket。
 */
suspend fun CoroutineScope.reconnectAfter(delayMs: Long, service: WalkieService) {
    delay(delayMs)
    if (isActive) {
        val mode = service.prefs.powerMode
        // The mode is read after the wait, so a change made during the delay still counts.
        if (mode != PowerMode.OFF) {
            service.connectWebSocket()
        }
    }
}
