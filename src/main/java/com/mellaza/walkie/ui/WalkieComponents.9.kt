package com.mellaza.walkie.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tactile key button: a pressable keycap with a sinking animation, a haptic
// tick on tap, and either a backspace icon or a main label with a sub label.
@Composable
private fun TactileKeyButton(
    mainLabel: String,
    subLabel: String,
    isAction: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val haptic = LocalHapticFeedback.current
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // Animates between 0dp and 2dp so the cap slides down smoothly rather than jumping.
    val offsetY by animateDpAsState(
        targetValue = if (isPressed) 2.dp else 0.dp, 
        label = "keyOffset"
    )
    
    // Keyed on haptic and onClick so a new callback from the caller replaces the wrapper instead
    // of a stale one being invoked. The haptic tick fires before onClick runs.
    val finalOnClick = remember(haptic, onClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    
    // The base shows as a 3dp ledge under the keycap while released; when pressed the padding
    // drops to 0 so the ledge disappears and the cap appears to sink onto it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF0C0E11))
            .padding(bottom = if (isPressed) 0.dp else 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The clickable shares interactionSource with collectIsPressedAsState above, so press
        // state drives the offset, gradient, border and ledge. Ripple is off (indication = null)
        // and the sink effect is the only press feedback.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = offsetY)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (isPressed) {
                        // A one-colour gradient keeps both branches a Brush, so background takes
                        // the same argument type either way.
                        Brush.verticalGradient(
                            colors = listOf(RadioColors.keyPressed, RadioColors.keyPressed)
                        )
                    } else {
                        Brush.verticalGradient(
                            colors = listOf(RadioColors.keyTop, RadioColors.keyBottom)
                        )
                    }
                )
                .border(
                    width = 1.dp,
                    color = if (isPressed) Color(0xFF2B3139) else Color(0xFF474F5B),
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = finalOnClick
                ),
            contentAlignment = Alignment.Center
        ) {
            // Only the exact label "DEL" gets the backspace icon; mainLabel itself is then not
            // shown and isAction has no effect.
            if (mainLabel == "DEL") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Backspace,
                        contentDescription = "退格",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFFE08C68)
                    )
                    Text(
                        text = subLabel,
                        fontSize = 11.sp,
                        color = Color(0xFFB3BCC7),
                        fontWeight = FontWeight.Bold
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // isAction only changes the main label colour.
                    Text(
                        text = mainLabel,
                        color = if (isAction) Color(0xFFFF8A65) else RadioColors.keyText,
                        fontSize = 19.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        text = subLabel,
                        color = RadioColors.keySubText,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(bottom = 2.dp)
                    )
                }
            }
        }
    }
}
