/*
 * Publishes a running seconds count to the repository state once per second until the scope is
 * cancelled.
 */
package com.mellaza.walkie.service

import com.mellaza.walkie.data.WalkieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 每秒递增通话计时并写入 UI 状态 */
suspend fun CoroutineScope.runTalkTimer() {
    var sec = 0
    while (isActive) {
        delay(1000)
        // Incremented after the delay, so the first published value is 1.
        sec++
        WalkieRepository.update { it.copy(talkSeconds = sec) }
    }
}
