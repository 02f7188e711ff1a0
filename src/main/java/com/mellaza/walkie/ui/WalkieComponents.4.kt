package com.mellaza.walkie.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading the value here counts as a read in the caller's scope, so that scope recomposes when the
 * alpha changes.
 */
private fun radioLcdDisplayCursorAlpha(cursorAlphaDelegate: State<Float>): Float = cursorAlphaDelegate.value

@Composable
private fun SignalBarsIcon(
    activeBars: Int,
    activeColor: Color,
    inactiveColor: Color,
) {
    Canvas(
        modifier = Modifier.size(18.dp, 12.dp),
    ) {
        val barWidth = size.width / 6f
        // Four bars plus three gaps take 4 + 3 × 0.55 = 5.65 bar widths of the 6, so the last bar
        // ends inside the canvas. At 18dp wide, each bar is 3dp, each gap is 1.65dp, and the bars
        // span 16.95dp.
        val gap = barWidth * 0.55f
        // Four bars of rising height, bottom-aligned.
        repeat(4) { index ->
            val height = size.height * ((index + 1) / 4f)
            // An activeBars of 4 or more lights every bar, and 0 or less lights none.
            val color = if (index < activeBars) activeColor else inactiveColor
            drawRect(
                color = color,
                topLeft = Offset(index * (barWidth + gap), size.height - height),
                size = Size(barWidth, height),
            )
        }
    }
}

@Composable
private fun LcdVuMeter(
    level: Float,
    label: String,
    inkColor: Color,
    mutedColor: Color,
) {
    // The fill is truncated, not rounded. A level of 0.5 lights 9 of 18 segments, 0.05 would give
    // 0 but is raised to 1, and only a level of 1 lights all 18.
    val barCount = 18
    // At least one segment stays lit, even at zero level.
    val active = (level.coerceIn(0f, 1f) * barCount).toInt().coerceAtLeast(1)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = inkColor,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Black,
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            repeat(barCount) { index ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(10.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(
                            if (index < active) inkColor else mutedColor,
                        ),
                )
            }
        }
    }
}
