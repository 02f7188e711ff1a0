/*
 * Handles one press-and-release cycle of a push-to-talk gesture: a first down sets the held flag,
 * plays a long-press haptic and calls onPttDown; release or cancellation clears the flag, plays a
 * lighter haptic and calls onPttUp.
 */
package com.mellaza.walkie.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.oversizedPttGesture(
    haptic: HapticFeedback,
    onPttDown: () -> Unit,
    onPttUp: () -> Unit,
    fingerHeld: MutableState<Boolean>,
) {
    // Down
    awaitFirstDown(requireUnconsumed = false)
    // Because requireUnconsumed is false, a down already consumed by another handler still starts
    // this cycle.
    fingerHeld.value = true
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    onPttDown()

    // Waiting for up or cancellation
    waitForUpOrCancellation()

    // Up or cancellation
    fingerHeld.value = false
    // Runs after both release and cancellation, since the result of waitForUpOrCancellation is
    // ignored.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    onPttUp()
}
