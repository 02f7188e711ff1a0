/*
 * Binds one station to onSelectStation as a no-argument click callback that plays haptic feedback
 * first.
 */
package com.mellaza.walkie.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.mellaza.walkie.data.FmStation

private class StationSelectClick(
    private val haptic: HapticFeedback,
    private val onSelectStation: (FmStation) -> Unit,
    private val station: FmStation,
) : () -> Unit {
    override fun invoke() {
        // Haptic feedback is issued before onSelectStation runs.
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelectStation(station)
    }
}
