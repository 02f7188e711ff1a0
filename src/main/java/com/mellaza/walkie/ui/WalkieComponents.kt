package com.mellaza.walkie.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkieUiState

/*
 * Top deck of the radio panel: the status LED with its call text, the power switch and the settings button.
 */
@Composable
fun RadioTopDeck(
    state: WalkieUiState,
    onPowerModeChange: (PowerMode) -> Unit,
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    // This transition runs for the whole composition even when no branch below reads pulseAlpha.
    // Alpha swings from 0.30 to 1.0 in 500 ms and back in 500 ms, so one full pulse takes 1 s.
    val transit = rememberInfiniteTransition(label = "ledPulse")
    val pulseAlpha by transit.animateFloat(
        initialValue = 0.30f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "pulseAlpha"
    )
    // The first matching branch wins, so the order is the priority. Power OFF beats everything, TX
    // and TX request beat RX, and unread pager traffic beats the connection state. Reordering
    // changes which state the lamp shows.
    val ledColor = when {
        state.powerMode == PowerMode.OFF -> RadioColors.ledOff
        state.talkState == TalkState.TRANSMITTING || state.talkState == TalkState.REQUESTING_TX -> RadioColors.ledTxRed
        state.talkState == TalkState.RECEIVING -> RadioColors.ledRxGreen
        state.unreadPagerCount > 0 -> RadioColors.ledAmber.copy(alpha = pulseAlpha)
        state.connectionState == ConnectionState.CONNECTING -> RadioColors.ledAmber.copy(alpha = pulseAlpha)
        // MUTE is checked before plain ONLINE, so a muted online radio shows steady amber instead
        // of dim green.
        state.connectionState == ConnectionState.ONLINE && state.powerMode == PowerMode.MUTE -> RadioColors.ledAmber
        state.connectionState == ConnectionState.ONLINE -> RadioColors.ledRxGreen.copy(alpha = 0.72f)
        else -> RadioColors.ledTxRed.copy(alpha = 0.45f)
    }

    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // 天线座
            Canvas(Modifier.size(26.dp, 34.dp)) {
                val metal = Brush.horizontalGradient(listOf(Color(0xFF1A1D21), Color(0xFF3A4048), Color(0xFF14171A)))
                drawRoundRect(
                    metal,
                    topLeft = Offset(5.dp.toPx(), 0f),
                    size = Size(16.dp.toPx(), 24.dp.toPx()),
                    cornerRadius = CornerRadius(5.dp.toPx())
                )
                // This orange band lies across the metal body from 5 dp to 8 dp down.
                drawRect(
                    RadioColors.safetyOrangeMid,
                    topLeft = Offset(5.dp.toPx(), 5.dp.toPx()),
                    size = Size(16.dp.toPx(), 3.dp.toPx())
                )
                // 橡胶护套
                val rubber = Brush.horizontalGradient(listOf(Color(0xFF424952), Color(0xFF7B8490), Color(0xFF2D3238)))
                // The boot is drawn last and starts at 23 dp, overlapping the body's bottom 1 dp
                // so no seam shows. Spanning 1–25 dp, it is centred in the 26 dp canvas.
                drawRoundRect(
                    rubber,
                    topLeft = Offset(1.dp.toPx(), 23.dp.toPx()),
                    size = Size(24.dp.toPx(), 11.dp.toPx()),
                    cornerRadius = CornerRadius(3.dp.toPx())
                )
            }
            // Signal lamp
            Column(
                modifier = Modifier.padding(bottom = 2.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    Modifier.size(16.dp).clip(CircleShape)
                        .background(RadioColors.bezelRecess).border(1.5.dp, RadioColors.metalTrim, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(Modifier.size(11.dp)) {
                        // Equality holds only for the unmodified ledOff from the OFF branch. Every
                        // other colour, including alpha copies, gets the glow halo.
                        if (ledColor != RadioColors.ledOff) {
                            // The halo radius is 0.70 × 11 dp ≈ 7.7 dp, larger than the canvas's
                            // 5.5 dp half-width. It draws past the canvas and is cut only by the
                            // 16 dp circular clip of the surrounding Box.
                            drawCircle(ledColor.copy(alpha = 0.35f), radius = size.minDimension * 0.70f)
                        }
                        // The lamp body is 0.42 × 11 dp ≈ 4.6 dp in radius and is drawn over the
                        // halo.
                        drawCircle(ledColor, radius = size.minDimension * 0.42f)
                        // This small highlight sits up and to the left of centre, at 36 % of each
                        // side.
                        drawCircle(
                            Color.White.copy(alpha = 0.45f), radius = size.minDimension * 0.14f,
                            center = Offset(size.width * 0.36f, size.height * 0.36f)
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                Text(
                    text = when {
                        state.talkState == TalkState.TRANSMITTING -> "TX"
                        state.talkState == TalkState.RECEIVING -> "RX"
                        state.unreadPagerCount > 0 -> "BB"
                        else -> "SIG"
                    },
                    color = if (state.unreadPagerCount > 0) RadioColors.ledAmber else Color(0xFF8C96A3),
                    fontSize = 9.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold
                )
            }

            // Engraved name plate
            Column(
                modifier = Modifier.padding(bottom = 2.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "WHAT BB", color = Color(0xFFE1E6EB), fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp
                )
                Text(
                    "UHF·FM·BB v1.4",
                    color = Color(0xFF77818D), fontSize = 8.sp, fontFamily = FontFamily.Monospace, letterSpacing = 0.8.sp
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            // Power mode switch
            PowerModeHardwareSwitch(
                currentMode = state.powerMode,
                onSelect = { mode ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onPowerModeChange(mode)
                }
            )

            // Settings gear button
            Box(
                modifier = Modifier.size(34.dp).clip(RoundedCornerShape(8.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFF333942), Color(0xFF20242A))))
                    .border(1.dp, Color(0xFF474F5B), RoundedCornerShape(8.dp))
                    .clickable {
                        // The haptic fires before the callback, so feedback still happens if
                        // onOpenSettings changes the screen.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onOpenSettings()
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Settings, contentDescription = "设置", Modifier.size(18.dp), tint = Color(0xFFBCC5D0))
            }
        }
    }
}
