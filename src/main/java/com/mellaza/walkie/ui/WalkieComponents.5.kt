package com.mellaza.walkie.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Perforated speaker grille panel whose centre glows, scaled by the audio level,
// while audio is being received.
@Composable
fun SpeakerGrillePanel(
    isReceiving: Boolean,
    audioLevel: Float,
    grilleHeight: Dp = 44.dp,
    holeRows: Int = 4,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(grilleHeight)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF15181C))
            .border(1.dp, Color(0xFF2D333B), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        val cols = 22
        // Keyed on every input the block reads apart from the constant cols, so the lambda is
        // rebuilt only when one of them changes.
        val drawScopeBlock = remember<DrawScope.() -> Unit>(isReceiving, audioLevel, holeRows) {
            {
                if (isReceiving) {
                    // The glow radius grows with the level: 0.25 of the width at level 0, 0.375 at
                    // 0.5 and 0.5 at 1.
                    val glowR = size.width * (0.25f + audioLevel * 0.25f)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                RadioColors.LedRxGreen.copy(alpha = 0.22f + audioLevel * 0.25f),
                                Color.Transparent,
                            ),
                            center = center,
                            radius = glowR,
                        ),
                        radius = glowR,
                        center = center,
                    )
                }
                val dx = size.width / cols
                val dy = size.height / holeRows
                val r = min(dx, dy) * 0.27f
                // The 1.7 px floor keeps holes visible in a small grille.
                val hr = r.coerceAtLeast(1.7f)
                for (row in 0 until holeRows) {
                    // Odd rows are shifted by half a column to stagger the holes
                    val ox = if (row % 2 == 1) dx * 0.5f else 0f
                    for (col in 0 until cols) {
                        val cx = col * dx + dx * 0.5f + ox
                        // Odd rows are shifted half a column, so their last hole would land
                        // exactly on the right edge (21·dx + 0.5·dx + 0.5·dx = 22·dx = width).
                        // Skipping centres past width minus radius leaves odd rows with 21 holes
                        // and even rows with 22.
                        if (cx > size.width - hr) continue
                        val cy = row * dy + dy * 0.5f
                        // This lighter circle is drawn first, 0.6 px larger and 0.7 px lower, so
                        // the dark hole on top leaves a highlight rim along its lower edge.
                        drawCircle(color = Color(0xFF343B44), radius = hr + 0.6f, center = Offset(cx, cy + 0.7f))
                        drawCircle(color = Color(0xFF070809), radius = hr, center = Offset(cx, cy))
                    }
                }
            }
        }
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawScopeBlock)
    }
}
