package com.mellaza.walkie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.data.PowerMode

// ═══════════════════════════════════════════════════════════════════
// Reusable components for the walkie-talkie UI
// ═══════════════════════════════════════════════════════════════════

// Segmented hardware-style switch with one segment per power mode
@Composable
private fun PowerModeHardwareSwitch(
    currentMode: PowerMode,
    onSelect: (PowerMode) -> Unit,
) {
    // The 2.dp padding comes after the border, so segments sit inset inside the border.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(RadioColors.bezelRecess)
            .border(1.dp, Color(0xFF383F48), RoundedCornerShape(8.dp))
            .padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One segment per PowerMode entry, in declaration order. Each segment's animation state is
        // tied to its place in this loop, so the set and order of entries must stay fixed.
        PowerMode.entries.forEach { mode ->
            val selected = currentMode == mode
            // A mode without a branch here stays transparent even when selected.
            val bg by animateColorAsState(
                targetValue = when {
                    selected && mode == PowerMode.ON -> Color(0xFF1F6E3D)
                    selected && mode == PowerMode.MUTE -> Color(0xFF9C6914)
                    selected && mode == PowerMode.OFF -> Color(0xFF6A2323)
                    else -> Color.Transparent
                },
                label = "switchBg",
            )
            val textColor = when (selected) {
                true -> Color.White
                false -> Color(0xFF727C88)
            }
            // Clipping before clickable keeps the ripple inside the rounded corners, and padding
            // after clickable makes the padded area tappable too. Tapping the segment that is
            // already selected still calls onSelect.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(bg)
                    .clickable { onSelect(mode) }
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    mode.label,
                    color = textColor,
                    fontSize = 10.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                )
            }
        }
    }
}
