package com.mellaza.walkie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Toolbar with three buttons: pager inbox (with unread badge), pager compose,
// and the toggle between the keypad and the memory bank.
@Composable
fun RadioFunctionToolbar(
    unreadPagerCount: Int,
    savedCount: Int,
    deckViewMode: DeckViewMode,
    barHeight: Dp = 38.dp,
    onOpenPagerInbox: () -> Unit,
    onOpenPagerCompose: () -> Unit,
    onToggleDeckViewMode: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    // Only a count above zero switches on the orange styling and the badge; zero or negative is
    // shown as no unread.
    val hasUnread = unreadPagerCount > 0
    // Every mode other than MEMORY_BANK is drawn as the keypad state.
    val showingMemory = deckViewMode == DeckViewMode.MEMORY_BANK
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The three buttons split the width left after two 7dp gaps in the ratio 1 : 0.95 : 1.2.
        // For a 329dp row, 315dp remain, giving about 100dp, 95dp and 120dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(barHeight)
                .clip(RoundedCornerShape(9.dp))
                .background(if (hasUnread) Color(0xFF3A2416) else Color(0xFF1A221D))
                .border(
                    if (hasUnread) 1.5.dp else 1.dp,
                    if (hasUnread) RadioColors.SafetyOrangeMid else Color(0xFF3A523F),
                    RoundedCornerShape(9.dp)
                )
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onOpenPagerInbox()
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Email, contentDescription = "BB消息", modifier = Modifier.size(14.dp), tint = if (hasUnread) RadioColors.SafetyOrangeTop else RadioColors.LcdGreenBg)
            Spacer(Modifier.width(5.dp))
            Text("BB消息", color = if (hasUnread) Color(0xFFFFC2A3) else RadioColors.LcdGreenBg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            if (hasUnread) {
                Spacer(Modifier.width(4.dp))
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(RadioColors.LedTxRed)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above 9 are capped so the pill stays narrow, e.g. 3 shows "3" and 12
                    // shows "9+". The badge only appears when hasUnread is true, so zero and
                    // negative counts never reach this text.
                    Text(if (unreadPagerCount > 9) "9+" else unreadPagerCount.toString(), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        Row(
            modifier = Modifier
                .weight(0.95f)
                .height(barHeight)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xFF1D2228))
                .border(1.dp, Color(0xFF424B57), RoundedCornerShape(9.dp))
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onOpenPagerCompose()
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发文字", modifier = Modifier.size(13.dp), tint = Color(0xFFD2DAE3))
            Spacer(Modifier.width(4.dp))
            Text("发文字", color = Color(0xFFDCE3EB), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        Row(
            modifier = Modifier
                .weight(1.2f)
                .height(barHeight)
                .clip(RoundedCornerShape(9.dp))
                .background(if (showingMemory) Color(0xFF3B2418) else Color(0xFF21262D))
                .border(
                    if (showingMemory) 1.5.dp else 1.dp,
                    if (showingMemory) RadioColors.SafetyOrangeMid else Color(0xFF4A5360),
                    RoundedCornerShape(9.dp)
                )
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onToggleDeckViewMode()
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon shows where a tap leads rather than the current mode: the dialpad while the
            // memory bank is open, bookmarks otherwise. It has no content description because the
            // text beside it carries the label.
            Icon(if (showingMemory) Icons.Filled.Dialpad else Icons.Filled.Bookmarks, contentDescription = null, modifier = Modifier.size(14.dp), tint = if (showingMemory) RadioColors.SafetyOrangeTop else Color(0xFFFFD584))
            Spacer(Modifier.width(5.dp))
            // The saved count is appended only in keypad mode and only when positive, e.g. 4 gives
            // "存号/存台(4)". maxLines = 1 keeps the longer label from wrapping and growing past
            // barHeight.
            Text(
                if (showingMemory) "返回键盘" else
                    if (savedCount > 0) "存号/存台($savedCount)" else "存号/存台",
                color = if (showingMemory) Color(0xFFFFC2A3) else Color(0xFFE6ECF2),
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}
