/*
 * Builds the walkie-talkie front panel as Compose pieces: a top deck with status LED and power
 * switch, a simulated LCD, a speaker grille, a function toolbar, a memory-bank grid, a numeric
 * keypad and a large push-to-talk button. The radio state comes in as WalkieUiState or plain
 * parameters, and user actions go back out only through callback lambdas, so the caller owns every
 * state change. Each composable keeps only local UI state: animations, press tracking and the
 * memory-bank filter. The same state fields drive several pieces together: powerMode OFF blanks
 * the LCD and greys the PTT, talkState colours the LED, LCD and PTT, and unreadPagerCount lights
 * the amber pulse and badges.
 */
package com.mellaza.walkie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Bookmarks
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.ContactEntry
import com.mellaza.walkie.data.LcdTheme
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkieUiState
import kotlin.math.min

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
    // The haptic handle is read here, in composable scope, because CompositionLocal values cannot
    // be read inside the click lambdas below, which are plain callbacks.
    val haptic = LocalHapticFeedback.current
    // The infinite transition runs for as long as the top deck is composed, even when the chosen
    // LED colour ignores pulseAlpha. It ramps 0.30 to 1.0 over 500 ms and then reverses, so one
    // full breath takes about one second.
    val ledPulse = rememberInfiniteTransition(label = "ledPulse")
    val pulseAlpha by ledPulse.animateFloat(
        initialValue = 0.30f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "pulseAlpha"
    )
    // The first matching branch wins, so the order is the priority. A powered-on radio that is
    // transmitting with 3 unread pages glows red, not pulsing amber. REQUESTING_TX is already red.
    // Steady amber means online and muted with nothing else pending. Any state that none of these
    // branches match, for example offline, falls through to a dim red at 45% alpha.
    val ledColor = when {
        state.powerMode == PowerMode.OFF -> RadioColors.ledOff
        state.talkState == TalkState.TRANSMITTING || state.talkState == TalkState.REQUESTING_TX -> RadioColors.ledTxRed
        state.talkState == TalkState.RECEIVING -> RadioColors.ledRxGreen
        // Unread pages and a connecting link both use the same pulsing amber, so the LED alone
        // cannot tell them apart. Only the caption under the lamp differs ("BB" versus "SIG").
        state.unreadPagerCount > 0 -> RadioColors.ledAmber.copy(alpha = pulseAlpha)
        state.connectionState == ConnectionState.CONNECTING -> RadioColors.ledAmber.copy(alpha = pulseAlpha)
        state.connectionState == ConnectionState.ONLINE && state.powerMode == PowerMode.MUTE -> RadioColors.ledAmber
        state.connectionState == ConnectionState.ONLINE -> RadioColors.ledRxGreen.copy(alpha = 0.72f)
        else -> RadioColors.ledTxRed.copy(alpha = 0.45f)
    }

    // SpaceBetween pushes the left cluster (antenna, lamp, name plate) and the right cluster
    // (switch, gear) to opposite edges. Bottom alignment lines both clusters up on their lower
    // edge.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        // Bottom alignment puts the antenna base, the lamp column and the name plate on one common
        // baseline even though their heights differ.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // 天线座
            Canvas(Modifier.size(26.dp, 34.dp)) {
                // The antenna base is hand-drawn into a 26×34 dp canvas. A 16×24 dp metal post
                // starts 5 dp from the left, so it is centred (5+16+5 = 26).
                val metal = Brush.horizontalGradient(listOf(Color(0xFF1A1D21), Color(0xFF3A4048), Color(0xFF14171A)))
                drawRoundRect(
                    metal,
                    topLeft = Offset(5.dp.toPx(), 0f),
                    size = Size(16.dp.toPx(), 24.dp.toPx()),
                    cornerRadius = CornerRadius(5.dp.toPx())
                )
                // The orange band is drawn after the post, so it paints over it. It sits 5 dp
                // below the top and has the post's full 16 dp width.
                drawRect(
                    RadioColors.safetyOrangeMid,
                    topLeft = Offset(5.dp.toPx(), 5.dp.toPx()),
                    size = Size(16.dp.toPx(), 3.dp.toPx())
                )
                // 橡胶护套
                val rubber = Brush.horizontalGradient(listOf(Color(0xFF424952), Color(0xFF7B8490), Color(0xFF2D3238)))
                // The rubber boot is drawn last and starts at y = 23 dp, so it covers the post's
                // bottom 1 dp. It ends at 23+11 = 34 dp, exactly the canvas bottom, and at x = 1
                // dp with 24 dp width it leaves 1 dp on each side.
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
                // The 16 dp recessed socket is clipped to a circle. That clip, not the 11 dp
                // canvas inside, is what bounds the lamp's glow.
                Box(
                    Modifier.size(16.dp).clip(CircleShape)
                        .background(RadioColors.bezelRecess).border(1.5.dp, RadioColors.metalTrim, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    // The canvas is 11 dp, so size.minDimension is 11 dp and every radius below
                    // scales from it.
                    Canvas(Modifier.size(11.dp)) {
                        // The halo is skipped only when the colour equals ledOff exactly. A
                        // pulsing amber with a reduced alpha is a different Color and still gets a
                        // halo.
                        if (ledColor != RadioColors.ledOff) {
                            // copy(alpha = 0.35f) replaces the LED colour's own alpha, so the halo
                            // stays steady while the core pulses. Its radius is 0.70 × 11 ≈ 7.7
                            // dp, which is wider than the 5.5 dp canvas half-width but inside the
                            // socket's 8 dp circular clip.
                            drawCircle(ledColor.copy(alpha = 0.35f), radius = size.minDimension * 0.70f)
                        }
                        // The core (0.42 × 11 ≈ 4.6 dp) keeps ledColor's own alpha, so this is the
                        // part that breathes for pages and connecting.
                        drawCircle(ledColor, radius = size.minDimension * 0.42f)
                        // A small white glint at 36% of width and height, up and to the left of
                        // centre, fakes a domed lens. It is drawn over both the halo and the core.
                        drawCircle(
                            Color.White.copy(alpha = 0.45f), radius = size.minDimension * 0.14f,
                            center = Offset(size.width * 0.36f, size.height * 0.36f)
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                // The caption has its own priority, separate from the LED's. REQUESTING_TX has no
                // caption branch, so while a transmit request is pending the LED is already red
                // but the text still reads "BB" or "SIG".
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
                // The name-plate lines are fixed strings and do not depend on state.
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

        // The switch's onSelect is wrapped so that every tap gives a LongPress haptic before
        // onPowerModeChange runs. This includes a tap on the segment that is already selected,
        // because the switch does not filter repeats.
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
                        // The gear uses the lighter TextHandleMove tick, unlike the power switch's
                        // LongPress, before handing control to onOpenSettings.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onOpenSettings()
                    },
                contentAlignment = Alignment.Center
            ) {
                // "设置" (settings) is the accessibility label. The icon carries no visible text.
                Icon(Icons.Default.Settings, contentDescription = "设置", Modifier.size(18.dp), tint = Color(0xFFBCC5D0))
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════
// Reusable components for the walkie-talkie UI
// ═══════════════════════════════════════════════════════════════════

// Segmented hardware-style switch with one segment per power mode
@Composable
private fun PowerModeHardwareSwitch(
    currentMode: PowerMode,
    onSelect: (PowerMode) -> Unit,
) {
    // The rail is a fixed 34 dp tall. Segments get no weight, so each one is as wide as its label
    // plus 7 dp padding on each side, and 2 dp gaps separate them.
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
        // One segment is drawn per PowerMode entry, in declaration order. A mode without its own
        // branch in the colour when below keeps a transparent background even when it is selected.
        PowerMode.entries.forEach { mode ->
            val selected = currentMode == mode
            // Each iteration calls animateColorAsState at a fixed position inside the loop.
            // Because the entry order never changes, each segment keeps its own animation, so on a
            // change the old segment fades out while the new one fades in.
            val bg by animateColorAsState(
                targetValue = when {
                    selected && mode == PowerMode.ON -> Color(0xFF1F6E3D)
                    selected && mode == PowerMode.MUTE -> Color(0xFF9C6914)
                    selected && mode == PowerMode.OFF -> Color(0xFF6A2323)
                    else -> Color.Transparent
                },
                label = "switchBg",
            )
            // Only the text colour and weight mark the selected segment instantly. The background
            // colour lags behind through the animation above.
            val textColor = when (selected) {
                true -> Color.White
                false -> Color(0xFF727C88)
            }
            // clip comes before clickable, so the ripple is bounded by the 6 dp rounded shape.
            // padding comes after clickable, so the horizontal padding is part of the tap target.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(bg)
                    .clickable { onSelect(mode) }
                    .padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The visible text is PowerMode.label, not the enum name.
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

// ── 液晶屏显示区组件 ──────────────────────────────────────────────────────

/**
 * 对讲机液晶屏：顶部状态行、本机号行、主显示区与底部信息行。
 */
@Composable
fun RadioLcdDisplay(
    state: WalkieUiState,
    compact: Boolean,
    onTalkModeChange: (TalkMode) -> Unit,
    onCopyMyId: () -> Unit,
    onEditMyId: () -> Unit,
    onSaveTarget: () -> Unit,
    onOpenPagerInbox: () -> Unit,
    onQuickCallback: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 电源关机黑屏模式判定
    val isOff = state.powerMode == PowerMode.OFF
    // 处于活跃收发亮色模式判定
    val isActiveBrightness = state.talkState == TalkState.TRANSMITTING || state.talkState == TalkState.RECEIVING

    // 液晶亮色/黑屏配色选择
    val lcdBg = when {
        isOff -> RadioColors.lcdOffBg
        // The LCD brightens while transmitting, receiving, or while any page is unread, and is dim
        // otherwise. Example: amber theme, idle, 0 unread gives lcdAmberBg; the same with 2 unread
        // gives lcdAmberBgActive. REQUESTING_TX alone does not brighten it.
        state.lcdTheme == LcdTheme.AMBER_GLOW -> if (isActiveBrightness || state.unreadPagerCount > 0) RadioColors.lcdAmberBgActive else RadioColors.lcdAmberBg
        else -> if (isActiveBrightness || state.unreadPagerCount > 0) RadioColors.lcdGreenBgActive else RadioColors.lcdGreenBg
    }
    // Ink depends only on power and theme, never on activity. Only the background switches between
    // the dim and active shades.
    val lcdInk = when {
        isOff -> RadioColors.lcdOffInk
        state.lcdTheme == LcdTheme.AMBER_GLOW -> RadioColors.lcdAmberInk
        else -> RadioColors.lcdGreenInk
    }
    // The muted colour is used for secondary labels, inactive signal bars, the inactive VU
    // segments (at an extra 25% alpha) and the FM scale.
    val lcdMuted = when {
        isOff -> RadioColors.lcdOffInk.copy(alpha = 0.6f)
        state.lcdTheme == LcdTheme.AMBER_GLOW -> RadioColors.lcdAmberInkMuted
        else -> RadioColors.lcdGreenInkMuted
    }

    // 闪烁指针动画：Alpha 在 1.0 / 0.25 之间循环切换
    val cursorBlink = rememberInfiniteTransition(label = "cursorBlink")
    // cursorAlpha is shared by two effects: the blinking of the main text when no number has been
    // entered yet, and the breathing of the unread-page banner. Each maps it into its own alpha
    // range.
    val cursorAlpha by cursorBlink.animateFloat(
        initialValue = 1.0f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(520),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "cursorAlpha"
    )

    // Muted is checked before the connection state, so a muted radio that is online reads "MUTE".
    // REQUESTING_TX has no branch, so a pending transmit request shows the connection status
    // instead.
    val statusText = when {
        isOff -> "POWER OFF"
        state.talkState == TalkState.TRANSMITTING -> "TX 发射中"
        state.talkState == TalkState.RECEIVING -> "RX 接收中"
        state.powerMode == PowerMode.MUTE -> "MUTE 静音"
        state.connectionState == ConnectionState.ONLINE -> "ONLINE 待机"
        state.connectionState == ConnectionState.CONNECTING -> "CONNECTING..."
        else -> "OFFLINE 离线"
    }

    // 液晶屏外框
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(RadioColors.bezelRecess)
            .border(1.5.dp, Color(0xFF39404A), RoundedCornerShape(14.dp))
            .padding(if (compact) 7.dp else 9.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // 1. 四角金属螺丝
        Canvas(modifier = Modifier.matchParentSize()) {
            // Each screw has a 2.6 dp radius and is centred 2 dp in from a corner of a canvas that
            // matches the bezel's size. The four centres cover all corners, whatever size the
            // bezel is.
            val radPx = 2.6f.dp.toPx()
            val pad = 2.dp.toPx()
            val corners = listOf(
                Offset(pad, pad),
                Offset(size.width - pad, pad),
                Offset(pad, size.height - pad),
                Offset(size.width - pad, size.height - pad)
            )
            // Each screw gets a dark horizontal slot 1.2 × radius long (0.6 on each side of the
            // centre), about 3.1 dp, drawn over the screw head.
            corners.forEach { center ->
                drawCircle(
                    color = RadioColors.screwMetal,
                    radius = radPx,
                    center = center
                )
                // 螺丝槽
                drawLine(
                    color = Color(0xFF15181C),
                    start = Offset(center.x - radPx * 0.6f, center.y),
                    end = Offset(center.x + radPx * 0.6f, center.y),
                    strokeWidth = 1.dp.toPx()
                )
            }
        }

        // 2. LCD 面板部分（绿色/琥珀色背景）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(lcdBg)
                .border(2.dp, Color(0xFF0A0C0E), RoundedCornerShape(8.dp))
                .drawBehind {
                    // 水平扫描线
                    val scanLineSpacing = 3.dp.toPx()
                    // Scan lines start at the top and repeat every 3 dp until lineY reaches the
                    // panel height. A 90 dp-tall panel gets 30 lines. strokeWidth = 1f is one
                    // pixel, not one dp, so the lines get thinner relative to the panel on denser
                    // screens. The diagonal glare drawn after them runs from 14% white at the
                    // top-left, through clear, to 8% black at the bottom-right.
                    var lineY = 0f
                    while (lineY < size.height) {
                        drawLine(
                            color = Color.Black.copy(alpha = 0.04f),
                            start = Offset(0f, lineY),
                            end = Offset(size.width, lineY),
                            strokeWidth = 1f
                        )
                        lineY += scanLineSpacing
                    }
                    // 屏幕反光渐变
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.14f),
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.08f)
                            ),
                            start = Offset.Zero,
                            end = Offset(size.width, size.height)
                        )
                    )
                }
                // LCD 内边距
                .padding(horizontal = 12.dp, vertical = if (compact) 7.dp else 11.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The panel stacks five rows in this order: status, divider, own-ID, main display,
            // bottom info. Compact mode tightens the gaps from 6 to 4 dp.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 顶行：信号强度 | 运行状态 | 计时 / 静音状态
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Signal bars are derived, not measured: 4 when online, 2 while
                        // connecting, and 0 when off or in any other connection state.
                        SignalBarsIcon(
                            activeBars = when {
                                isOff -> 0
                                state.connectionState == ConnectionState.ONLINE -> 4
                                state.connectionState == ConnectionState.CONNECTING -> 2
                                else -> 0
                            },
                            activeColor = lcdInk,
                            inactiveColor = lcdMuted.copy(alpha = 0.3f)
                        )
                        // 运行状态反显标签
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(3.dp))
                                .background(lcdInk)
                                .padding(horizontal = 5.dp, vertical = 1.dp)
                        ) {
                            Text(
                                text = statusText,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                color = lcdBg // 反显效果
                            )
                        }
                    }

                    // The right side of the status row holds, in order, the optional FM shortcut,
                    // the mute icon and the clock or online count.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 非 FM 模式下 FM 仍在播放时的快捷切换标签
                        val isPlaying = state.fmPlayState == FmPlayState.PLAYING ||
                                state.fmPlayState == FmPlayState.BUFFERING
                        // The FM tag appears only while FM audio is playing or buffering in the
                        // background under another talk mode, whatever talkState is. Tapping it
                        // asks for TalkMode.FM through onTalkModeChange.
                        if (!isOff && isPlaying && state.talkMode != TalkMode.FM) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(3.dp))
                                    .background(lcdInk)
                                    .clickable { onTalkModeChange(TalkMode.FM) }
                                    .padding(horizontal = 4.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    text = "FM▶",
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Black,
                                    color = lcdBg
                                )
                            }
                        }

                        // The mute icon shows only in MUTE mode. The isOff check is redundant
                        // while powerMode is MUTE but keeps the blank-screen rule explicit.
                        if (state.powerMode == PowerMode.MUTE && !isOff) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.VolumeOff,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = lcdInk
                            )
                        }

                        // During TX or RX the clock shows talkSeconds as mm:ss. 75 gives "01:15",
                        // and minutes never roll into hours, so 3725 gives "62:05". Otherwise it
                        // shows the online count, with a negative count clamped to 0, so -1 shows
                        // "CH·0".
                        val clockText = when {
                            isOff -> "--:--"
                            isActiveBrightness -> "%02d:%02d".format(state.talkSeconds / 60, state.talkSeconds % 60)
                            else -> "CH·${state.onlineCount.coerceAtLeast(0)}" // 在线数
                        }
                        Text(
                            text = clockText,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = lcdInk
                        )
                    }
                }

                // 分隔线
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(lcdInk.copy(alpha = 0.25f))
                )

                // 本机号行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The left side of the own-ID row pairs the muted "本机号" (own number) label
                    // with the large monospace ID.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "本机号",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = lcdMuted
                        )
                        // When powered off, the ID is replaced by a "--- ---" placeholder so the
                        // dark screen reveals no number.
                        Text(
                            text = if (isOff) "--- ---" else formatSixDigits(state.myId),
                            fontFamily = FontFamily.Monospace,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Black,
                            color = lcdInk,
                            letterSpacing = 1.4.sp
                        )
                    }

                    // 改号与复制入口
                    if (!isOff) {
                        // The edit and copy chips are left out of composition entirely when off,
                        // so they cannot be tapped on a dark screen.
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(lcdInk.copy(alpha = 0.14f))
                                    .clickable { onEditMyId() }
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The edit chip only calls onEditMyId. Any editing flow belongs to
                                // the caller.
                                Icon(Icons.Filled.Edit, contentDescription = "修改本机号", modifier = Modifier.size(11.dp), tint = lcdInk)
                                Text("改号", color = lcdInk, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }

                            // 复制 Chip
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(lcdInk.copy(alpha = 0.14f))
                                    .clickable { onCopyMyId() }
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The copy chip only calls onCopyMyId. Putting the ID on the
                                // clipboard is the caller's job.
                                Icon(Icons.Filled.ContentCopy, contentDescription = "复制本机号", modifier = Modifier.size(11.dp), tint = lcdInk)
                                Text("复制", color = lcdInk, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                // These two flags, fixed once per recomposition, choose the main text, the
                // right-hand chips and the store button below.
                val isChannel = state.talkMode == TalkMode.CHANNEL
                val isFm = state.talkMode == TalkMode.FM

                // 主显示文字：频道 / 号码 / FM 频率
                val stationStr = when {
                    // The when has no else branch, and a when used as an expression over an enum
                    // must be exhaustive, so these three branches cover every TalkMode. Each
                    // powered-off mode gets a dashed placeholder shaped like its normal text.
                    isOff -> when (state.talkMode) {
                        TalkMode.FM -> "FM ---.-"
                        TalkMode.CHANNEL -> "CH ----"
                        TalkMode.DIRECT -> "--- ---"
                    }
                    // Receiving overrides the selected mode. A channel broadcast shows its
                    // channel, and otherwise the caller's ID is shown. The channel is checked
                    // first, so when both IDs are set the channel wins.
                    state.talkState == TalkState.RECEIVING && state.activeChannelId != null -> "CH ${state.activeChannelId}"
                    state.talkState == TalkState.RECEIVING && state.activePeerId != null -> formatSixDigits(state.activePeerId)
                    isFm -> "FM ${state.fmCurrentStation.freqLabel}"
                    // Short input is padded with underscores, which act as empty slots: channel
                    // "12" shows "CH 12__". In direct mode (the else branch) target "1234" becomes
                    // "1234__" and is split 3+3 into "123 4__". padEnd never truncates, so only
                    // the first six characters of a longer target are shown.
                    isChannel -> "CH ${state.channelId.padEnd(4, '_')}"
                    else -> state.targetId.padEnd(6, '_').let { "${it.substring(0, 3)} ${it.substring(3, 6)}" }
                }

                // 频道或号码尚未输入时，待机状态下主显示文字闪烁
                val isInputEmpty = when (state.talkMode) {
                    // FM always has a station, so it never counts as empty input. Channel and
                    // direct mode count as empty only when nothing has been typed, not when the
                    // input is merely partial.
                    TalkMode.FM -> false
                    TalkMode.CHANNEL -> state.channelId.isEmpty()
                    TalkMode.DIRECT -> state.targetId.isEmpty()
                }
                // The blink runs only when powered on, idle and with empty input. Alpha =
                // cursorAlpha × 0.35 + 0.45, so it swings between 0.25×0.35+0.45 ≈ 0.54 and
                // 1.0×0.35+0.45 = 0.80. The placeholder never disappears completely.
                val stationColor = if (!isOff && isInputEmpty && state.talkState == TalkState.IDLE) {
                    lcdInk.copy(alpha = cursorAlpha * 0.35f + 0.45f)
                } else {
                    lcdInk
                }

                // The peer lookup always uses targetId, even in channel or FM mode. A target
                // missing from the map counts as UNKNOWN, which shows as "· 待查" (pending). The
                // memory bank defaults to OFFLINE instead.
                val peerStatus = state.peerStatuses[state.targetId] ?: PeerStatus.UNKNOWN

                // 主显示区：模式切换 + 主显示文字 | 状态与存号按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f lets the left column take all space the right column does not
                    // need, so the right chips keep their natural width and the main text gets the
                    // rest.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 模式快捷切换（小型反显切换器）
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Mode chips are clickable only when powered on and idle, so taps
                            // during TX, RX or a pending request are ignored, although the chips
                            // stay visible. The selected chip is drawn inverted: an ink fill with
                            // text in the background colour.
                            TalkMode.entries.forEach { mode ->
                                val sel = state.talkMode == mode
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(if (sel) lcdInk else Color.Transparent)
                                        .border(1.dp, lcdInk.copy(alpha = if (sel) 1f else 0.45f), RoundedCornerShape(3.dp))
                                        .clickable(enabled = !isOff && state.talkState == TalkState.IDLE) { onTalkModeChange(mode) }
                                        .padding(horizontal = 5.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = mode.label,
                                        fontSize = 9.sp,
                                        fontWeight = FontWeight.Black,
                                        color = if (sel) lcdBg else lcdInk
                                    )
                                }
                            }
                        }

                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // The main text is 30 sp, or 25 sp in compact mode. Its colour comes
                            // from stationColor, so the empty-input blink applies here.
                            Text(
                                text = stationStr,
                                fontFamily = FontFamily.Monospace,
                                fontSize = if (compact) 25.sp else 30.sp,
                                fontWeight = FontWeight.Black,
                                color = stationColor,
                                letterSpacing = 1.5.sp
                            )
                            // "MHz" is added only in FM while idle. During FM reception the main
                            // text shows a channel or caller ID, and during TX the frequency is
                            // shown without the unit.
                            if (!isOff && isFm && state.talkState == TalkState.IDLE) {
                                Text(
                                    text = "MHz",
                                    modifier = Modifier.padding(bottom = 4.dp),
                                    fontFamily = FontFamily.Monospace,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = lcdMuted
                                )
                            }
                        }
                    }

                    // 右侧状态与存号按钮
                    if (!isOff) {
                        // The right column stacks a status chip above the store button,
                        // right-aligned. Both are skipped entirely when off.
                        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            // 频道接收时显示发言人
                            if (state.talkState == TalkState.RECEIVING && state.activeChannelId != null) {
                                // This speaker badge shows only while a channel broadcast is being
                                // received. A null activePeerId leaves the name blank rather than
                                // hiding the badge.
                                Box(
                                    modifier = Modifier
                                        .background(lcdInk, RoundedCornerShape(4.dp))
                                        .padding(horizontal = 5.dp, vertical = 2.dp)
                                ) {
                                    Text(
                                        text = "◀ ${state.activePeerId ?: ""} 发言",
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = lcdBg // 反显
                                    )
                                }
                            } else {
                                // In FM the chip maps each FmPlayState to a glyph and label,
                                // including the state where FM is ducked for the walkie. This when
                                // is exhaustive, so a new state needs a branch here. The station
                                // name below is cut to one line with an ellipsis.
                                if (isFm) {
                                    // FM 播放状态与电台名
                                    val fmStateStr = when (state.fmPlayState) {
                                        FmPlayState.PLAYING -> "▶ 播放中"
                                        FmPlayState.BUFFERING -> "◌ 缓冲中"
                                        FmPlayState.DUCKED_BY_WALKIE -> "⚡ 对讲暂避"
                                        FmPlayState.ERROR -> "✕ 信号弱"
                                        FmPlayState.STOPPED -> "⏸ 已暂停"
                                    }
                                    Box(
                                        modifier = Modifier
                                            .border(1.dp, lcdInk.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 5.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = fmStateStr,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = lcdInk
                                        )
                                    }
                                    Text(
                                        text = state.fmCurrentStation.name,
                                        fontSize = 10.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = lcdMuted,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                } else if (isChannel && state.channelId.length == 4) {
                                    // 频道在线人数（已加入显示人数，未加入提示连接）
                                    val isJoined = state.joinedChannel == state.channelId
                                    val count = if (isJoined) state.channelMemberCount else (state.channelCounts[state.channelId] ?: 0)
                                    // This chip appears only once a full 4-character channel ID is
                                    // typed. "Joined" means joinedChannel equals the typed channel
                                    // exactly.
                                    Box(
                                        modifier = Modifier
                                            .border(1.dp, lcdInk.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 5.dp, vertical = 2.dp)
                                    ) {
                                        // A joined channel shows "● N人在线" (N online) using
                                        // channelMemberCount. A channel that is not joined shows a
                                        // "· 连接频道" (connect channel) prompt instead of a number.
                                        Text(
                                            text = if (isJoined) "● ${count}人在线" else "· 连接频道",
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = lcdInk
                                        )
                                    }
                                } else if (!isChannel && state.targetId.length == 6 && state.talkState != TalkState.RECEIVING) {
                                    // 对方设备当前状态：在线/静音/占线/离线
                                    val peerText = when (peerStatus) {
                                        // The peer chip needs a full 6-character target and is
                                        // hidden while receiving. It lists every PeerStatus value,
                                        // so a new status needs a branch here.
                                        PeerStatus.ONLINE -> "● 在线"
                                        PeerStatus.MUTED -> "◐ 静音"
                                        PeerStatus.BUSY -> "◈ 占线"
                                        PeerStatus.OFFLINE -> "○ 离线"
                                        PeerStatus.UNKNOWN -> "· 待查"
                                    }
                                    Box(
                                        modifier = Modifier
                                            .border(1.dp, lcdInk.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 5.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            text = peerText,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = lcdInk
                                        )
                                    }
                                }
                            }

                            // 存号 / 存台按钮
                            val canStore = when (state.talkMode) {
                                // FM stations can never be stored from the LCD. A channel needs
                                // exactly 4 characters. A direct target needs exactly 6 and must
                                // not be the radio's own ID, so users cannot store themselves.
                                TalkMode.FM -> false
                                TalkMode.CHANNEL -> state.channelId.length == 4
                                TalkMode.DIRECT -> state.targetId.length == 6 && state.targetId != state.myId
                            }
                            // The button label and accessibility text both follow isChannel: "存台"
                            // (store channel) in channel mode and "存号" (store number) otherwise.
                            if (canStore) {
                                Row(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(lcdInk.copy(alpha = 0.14f))
                                        .clickable { onSaveTarget() }
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(Icons.Filled.BookmarkAdd, contentDescription = if (isChannel) "存台" else "存号", modifier = Modifier.size(12.dp), tint = lcdInk)
                                    Text(if (isChannel) "存台" else "存号", color = lcdInk, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                // 底部信息行
                if (isActiveBrightness && !isOff) {
                    // 收发时的电平表
                    // The meter is labelled MIC while transmitting and SPK while receiving, since
                    // this branch is only reached in those two states.
                    val label = if (state.talkState == TalkState.TRANSMITTING) "MIC" else "SPK"
                    // Inactive VU segments use the muted ink at 25% alpha. The meter itself clamps
                    // the level and decides how many segments light.
                    LcdVuMeter(state.audioLevel, label, lcdInk, lcdMuted.copy(alpha = 0.25f))
                } else if (!isOff && state.unreadPagerCount > 0) {
                    // 未读传呼提示，点击打开收件箱
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .background(lcdInk.copy(alpha = 0.8f + 0.2f * cursorAlpha)) // 呼吸闪烁
                            .clickable { onOpenPagerInbox() }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The surrounding banner's background alpha is 0.8 + 0.2 × cursorAlpha, so
                        // it breathes between 0.85 and 1.0 and never fades far. The icon and text
                        // in this weighted row are drawn in the background colour for an inverted
                        // look, and the row shrinks first when space runs short.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Email, contentDescription = null, modifier = Modifier.size(13.dp), tint = lcdBg)
                            // One unread page shows the plain notice "you have a message to view".
                            // More than one appends the total, so 3 gives "…(共3条)" (3 in all). The
                            // text is cut to one line with an ellipsis.
                            Text(
                                text = if (state.unreadPagerCount == 1) "您有一条消息待查看" else "您有一条消息待查看 (共${state.unreadPagerCount}条)",
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black,
                                color = lcdBg,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // The "点击查看 ▶" (tap to view) hint is decoration only. The whole banner row
                        // is the tap target that calls onOpenPagerInbox.
                        Text(
                            text = "点击查看 ▶",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = lcdBg
                        )
                    }
                } else if (!isOff && isFm) {
                    // The banners are chosen in order: VU meter during TX/RX, then the pager
                    // banner, then FM. A non-null fmStatusText replaces the analog FM scale, which
                    // only shows when there is no status text.
                    val fmStatus = state.fmStatusText
                    if (fmStatus != null) {
                        // FM 状态提示
                        Text(
                            text = fmStatus,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            color = lcdInk,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        // 模拟调频收音机刻度尺
                        FmAnalogScaleBar(state.fmCurrentStation.freqMhz, lcdInk, lcdMuted)
                    }
                } else {
                    // 状态横幅与回呼入口
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When off, a fixed hint tells the user to flip the top switch to power
                        // on. Otherwise the caller-supplied statusBanner is shown, weighted so it
                        // gives up width to the callback chip.
                        val bannerText = if (isOff) "拨动顶部开关开机进入待机" else state.statusBanner
                        val missed = state.lastCallerId
                        Text(
                            text = bannerText,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                            color = lcdInk,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )

                        // The callback chip appears only when someone has called and that caller
                        // is not already the current target. Tapping it passes the captured caller
                        // ID to onQuickCallback.
                        if (!isOff && missed != null && missed != state.targetId) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(lcdInk)
                                    .clickable { onQuickCallback(missed) }
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = "回呼 $missed",
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = lcdBg
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws four bottom-aligned bars in an 18×12 dp canvas. Each bar is width/6 = 3 dp wide with gaps
 * of 0.55 × 3 = 1.65 dp, so the bars span 4×3 + 3×1.65 ≈ 17 dp. Heights are 3, 6, 9 and 12 dp.
 * Bars with an index below activeBars use the active colour, so 0 or less lights none and 4 or
 * more lights all.
 */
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
        val gap = barWidth * 0.55f
        // Four bars of rising height, bottom-aligned.
        repeat(4) { index ->
            val height = size.height * ((index + 1) / 4f)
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
    // The level is clamped to 0–1, multiplied by 18 and truncated. 0.5 lights 9 segments and 0.99
    // lights 17, so only a full 1.0 lights all 18.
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
        // Each of the 18 segments gets weight 1f, so they share the width left after the label
        // equally, with 2 dp gaps. The meter grows with the screen instead of using fixed segment
        // sizes.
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
    // The grille has a fixed height (44 dp by default) and is padded 12 dp horizontally and 5 dp
    // vertically. The hole grid is laid out inside that padded area.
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
        // The column count is fixed at 22, while the row count comes from holeRows. Hole spacing
        // is therefore derived from the canvas size, not set in dp.
        val cols = 22
        // The draw lambda is remembered with isReceiving, audioLevel and holeRows as keys. A
        // change to any of them builds a new lambda, and the Canvas redraws when handed a new
        // onDraw.
        val drawGrille = remember<DrawScope.() -> Unit>(isReceiving, audioLevel, holeRows) {
            {
                if (isReceiving) {
                    // The glow radius is 25% of the width at level 0 and 50% at level 1. The
                    // centre alpha runs from 0.22 to 0.47. audioLevel is not clamped here: 0.4
                    // gives radius 0.35 × width and alpha 0.32.
                    val glowR = size.width * (0.25f + audioLevel * 0.25f)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                RadioColors.ledRxGreen.copy(alpha = 0.22f + audioLevel * 0.25f),
                                Color.Transparent,
                            ),
                            center = center,
                            radius = glowR,
                        ),
                        radius = glowR,
                        center = center,
                    )
                }
                // With a 300×34 px area and 4 rows, dx ≈ 13.6 and dy = 8.5. The hole radius is 27%
                // of the smaller spacing (≈ 2.3) but never below 1.7 px, so very short grilles
                // keep visible holes.
                val dx = size.width / cols
                val dy = size.height / holeRows
                val r = min(dx, dy) * 0.27f
                val hr = r.coerceAtLeast(1.7f)
                for (row in 0 until holeRows) {
                    // Odd rows are shifted by half a column to stagger the holes
                    val ox = if (row % 2 == 1) dx * 0.5f else 0f
                    for (col in 0 until cols) {
                        val cx = col * dx + dx * 0.5f + ox
                        // Any hole whose centre would leave less than its radius before the right
                        // edge is skipped. Because of the shift, odd rows draw 21 holes and even
                        // rows 22.
                        if (cx > size.width - hr) continue
                        val cy = row * dy + dy * 0.5f
                        // Each hole is drawn twice: a lighter disc 0.6 px wider and 0.7 px lower,
                        // then the dark hole on top. This leaves a thin lit lip along the bottom
                        // edge. These offsets are raw pixels, not dp.
                        drawCircle(color = Color(0xFF343B44), radius = hr + 0.6f, center = Offset(cx, cy + 0.7f))
                        drawCircle(color = Color(0xFF070809), radius = hr, center = Offset(cx, cy))
                    }
                }
            }
        }
        // The canvas fills the padded grille and draws with the remembered lambda, so the glow is
        // painted under the holes.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawGrille)
    }
}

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
    // The haptic handle is read once in composition and shared by all three buttons' click
    // lambdas.
    val haptic = LocalHapticFeedback.current
    val hasUnread = unreadPagerCount > 0
    val showingMemory = deckViewMode == DeckViewMode.MEMORY_BANK
    // The three buttons split the row width in the ratio 1 : 0.95 : 1.2, after the two 7 dp gaps
    // are taken out.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inbox button changes its background, border width, border colour, icon tint and text
        // colour whenever unreadPagerCount is positive.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(barHeight)
                .clip(RoundedCornerShape(9.dp))
                .background(if (hasUnread) Color(0xFF3A2416) else Color(0xFF1A221D))
                .border(
                    if (hasUnread) 1.5.dp else 1.dp,
                    if (hasUnread) RadioColors.safetyOrangeMid else Color(0xFF3A523F),
                    RoundedCornerShape(9.dp)
                )
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onOpenPagerInbox()
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Email, contentDescription = "BB消息", modifier = Modifier.size(14.dp), tint = if (hasUnread) RadioColors.safetyOrangeTop else RadioColors.lcdGreenBg)
            Spacer(Modifier.width(5.dp))
            Text("BB消息", color = if (hasUnread) Color(0xFFFFC2A3) else RadioColors.lcdGreenBg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            if (hasUnread) {
                Spacer(Modifier.width(4.dp))
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(RadioColors.ledTxRed)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge shows the exact count up to 9 and "9+" from 10 upward, so a count
                    // of 12 shows "9+".
                    Text(if (unreadPagerCount > 9) "9+" else unreadPagerCount.toString(), color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        // The compose button has no state-dependent styling. It only gives a haptic tick and calls
        // onOpenPagerCompose.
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

        // This button toggles between the keypad and the memory bank. The toggle itself is left to
        // the caller through onToggleDeckViewMode, and the button only reflects the deckViewMode
        // it is given.
        Row(
            modifier = Modifier
                .weight(1.2f)
                .height(barHeight)
                .clip(RoundedCornerShape(9.dp))
                .background(if (showingMemory) Color(0xFF3B2418) else Color(0xFF21262D))
                .border(
                    if (showingMemory) 1.5.dp else 1.dp,
                    if (showingMemory) RadioColors.safetyOrangeMid else Color(0xFF4A5360),
                    RoundedCornerShape(9.dp)
                )
                .clickable {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onToggleDeckViewMode()
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon names the view the button leads to: a dialpad while the memory bank is
            // showing, bookmarks while the keypad is showing.
            Icon(if (showingMemory) Icons.Filled.Dialpad else Icons.Filled.Bookmarks, contentDescription = null, modifier = Modifier.size(14.dp), tint = if (showingMemory) RadioColors.safetyOrangeTop else Color(0xFFFFD584))
            Spacer(Modifier.width(5.dp))
            // While the memory bank shows, the label offers "返回键盘" (back to keypad). Otherwise it
            // reads "存号/存台" (stored numbers/channels), with the saved count appended when it is
            // positive: 5 gives "存号/存台(5)", 0 gives the bare label.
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

/**
 * Memory bank panel: filter chips with counts, an optional save-current button,
 * and either the grid of saved entries or an empty-state hint.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RadioMemoryBankPanel(
    contacts: List<ContactEntry>,
    talkMode: TalkMode,
    selectedTargetId: String,
    selectedChannelId: String,
    peerStatuses: Map<String, PeerStatus>,
    channelCounts: Map<String, Int>,
    canSaveCurrent: Boolean,
    onSaveCurrent: () -> Unit,
    onSelectContact: (ContactEntry) -> Unit,
    onEditContact: (ContactEntry) -> Unit,
    modifier: Modifier = Modifier
) {
    // The haptic handle is read in composition so the long-press lambda in each grid cell can use
    // it.
    val haptic = LocalHapticFeedback.current
    // The filter lives only in this composable's remember. It starts at ALL and returns to ALL
    // whenever the panel leaves composition, for example when the deck switches back to the
    // keypad.
    var filter by remember { mutableStateOf(MemoryFilter.ALL) }
    // The filtered list is recomputed only when contacts or filter change, with the contacts key
    // compared by equals. Other recompositions, such as a status update, reuse the previous list.
    val filteredContacts = remember(contacts, filter) {
        when (filter) {
            MemoryFilter.ALL -> contacts
            MemoryFilter.CHANNELS -> contacts.filter { it.isChannel }
            MemoryFilter.CONTACTS -> contacts.filter { !it.isChannel }
        }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF13161A))
            .border(1.dp, Color(0xFF2D333C), RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                // One chip is drawn per MemoryFilter entry. Tapping a chip only sets the local
                // filter and calls nothing upstream.
                MemoryFilter.entries.forEach { item ->
                    val selected = filter == item
                    // Counts always come from the full contacts list, not the filtered one, so
                    // every chip shows its category total and ALL = CHANNELS + CONTACTS. Example:
                    // 3 channels and 5 people give "(8)", "(3)" and "(5)".
                    val count = when (item) {
                        MemoryFilter.ALL -> contacts.size
                        MemoryFilter.CHANNELS -> contacts.count { it.isChannel }
                        MemoryFilter.CONTACTS -> contacts.count { !it.isChannel }
                    }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (selected) Color(0xFF313944) else Color(0xFF1B1F25)
                            )
                            .border(
                                1.dp,
                                if (selected) RadioColors.safetyOrangeMid else Color(0xFF2D333C),
                                RoundedCornerShape(6.dp)
                            )
                            .clickable { filter = item }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Text(
                            text = "${item.label}($count)",
                            color = if (selected) Color.White else Color(0xFF8C96A3),
                            fontSize = 10.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }
            }

            // The save button exists only when the caller allows it. Its label says "存当前台" (store
            // current channel) in channel mode and "存当前号" (store current number) in every other
            // mode, including FM.
            if (canSaveCurrent) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF2B2018))
                        .border(1.dp, RadioColors.safetyOrangeMid, RoundedCornerShape(6.dp))
                        .clickable(onClick = onSaveCurrent)
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.BookmarkAdd,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = RadioColors.safetyOrangeTop
                    )
                    Text(
                        text = if (talkMode == TalkMode.CHANNEL) "存当前台" else "存当前号",
                        color = Color(0xFFFFC2A3),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // An empty result gets a hint chosen by the active filter. With filter CHANNELS, an empty
        // hint can therefore show even though personal contacts are stored.
        if (filteredContacts.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = when (filter) {
                            MemoryFilter.ALL -> "电台存储库为空"
                            MemoryFilter.CHANNELS -> "暂无已存储的多人频道"
                            MemoryFilter.CONTACTS -> "暂无已存储的个人号码"
                        },
                        color = Color(0xFF8C96A3),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The hint explains how to add entries: type a 6-digit number or 4-digit
                    // channel on the keypad, then tap store on the LCD.
                    Text(
                        text = "返回键盘输入 6 位号码或 4 位频道号，点绿屏「存号/存台」即可加入",
                        color = Color(0xFF636C77),
                        fontSize = 11.sp
                    )
                }
            }
        } else {
            // The two-column grid takes the panel's remaining height through weight(1f) and
            // scrolls inside it.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                contentPadding = PaddingValues(bottom = 2.dp)
            ) {
                // Keys join a "ch" or "id" prefix with the ID, so a channel and a contact that
                // share an ID stay distinct. Within one type, IDs must be unique, because a lazy
                // grid rejects duplicate keys.
                items(
                    filteredContacts,
                    key = { item -> "${if (item.isChannel) "ch" else "id"}_${item.id}" }
                ) { contact ->
                    val isChannel = contact.isChannel
                    // In channel mode only a channel entry matching selectedChannelId is
                    // highlighted. In any other mode, FM included, only a personal contact
                    // matching selectedTargetId is.
                    val selected = if (talkMode == TalkMode.CHANNEL) {
                        isChannel && selectedChannelId == contact.id
                    } else {
                        !isChannel && selectedTargetId == contact.id
                    }
                    // A blank or whitespace-only name falls back to the ID, so every cell has a
                    // visible title.
                    val displayName = contact.name.ifBlank { contact.id }
                    // A missing status counts as OFFLINE here, unlike the LCD, which uses UNKNOWN.
                    // Both map to the same grey-green below, and channels are tinted green
                    // whatever their status.
                    val status = peerStatuses[contact.id] ?: PeerStatus.OFFLINE
                    val statusColor = when (status) {
                        PeerStatus.ONLINE -> Color(0xFF16C47F)
                        PeerStatus.MUTED -> Color(0xFF40E0FF)
                        PeerStatus.BUSY -> Color(0xFFFFB347)
                        PeerStatus.OFFLINE, PeerStatus.UNKNOWN -> if (isChannel) Color(0xFF74D680) else Color(0xFF748074)
                    }
                    // A tap selects the entry through onSelectContact. A long press gives a
                    // LongPress haptic and opens editing, so a cell can be edited without being
                    // selected first.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) Color(0xFF132119) else Color(0xFF101011))
                            .border(
                                if (selected) 1.5.dp else 1.dp,
                                if (selected) RadioColors.safetyOrangeMid else Color(0xFF242C24),
                                RoundedCornerShape(8.dp)
                            )
                            .combinedClickable(
                                onClick = { onSelectContact(contact) },
                                onLongClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onEditContact(contact)
                                }
                            )
                            .padding(horizontal = 7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The 22 dp icon tile separates channels (group icon, green tint) from
                        // people (person icon). Selection overrides both with orange.
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(
                                    if (selected) Color(0xFF17281F) else {
                                        if (isChannel) Color(0xFF12261B) else Color(0xFF101011)
                                    }
                                )
                                .border(1.dp, if (selected) RadioColors.safetyOrangeMid else Color(0xFF2E382E), RoundedCornerShape(5.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (isChannel) Icons.Filled.Groups else Icons.Filled.Person,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = if (selected) RadioColors.safetyOrangeTop else if (isChannel) Color(0xFF74D680) else Color(0xFF748074)
                            )
                        }
                        Spacer(modifier = Modifier.size(5.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Center
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // The name is capped at 60 dp and cut with an ellipsis, which
                                // leaves room for the status dot next to it.
                                Text(
                                    text = displayName,
                                    color = if (selected) Color.White else Color(0xFFC9D1C9),
                                    fontSize = 11.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.widthIn(max = 60.dp)
                                )
                                // Only personal contacts get the 5 dp status dot. Channels show
                                // their member count in the subtitle instead.
                                if (!isChannel) {
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .clip(RoundedCornerShape(3.dp))
                                            .background(statusColor)
                                    )
                                }
                            }
                            // A channel's subtitle shows its name (which may be blank, since the
                            // fallback is not applied here) and the count from channelCounts, or 0
                            // if missing. A person's subtitle shows the ID and the status label.
                            Text(
                                text = if (isChannel) {
                                    "频道 ${contact.name} · 🔒${channelCounts[contact.id] ?: 0}人"
                                } else {
                                    "${contact.id} · ${status.label}"
                                },
                                color = if (selected) RadioColors.safetyOrangeTop else Color(0xFF748074),
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out a 3-column, 4-row phone keypad whose keys report digits, clear or backspace through the
 * three callbacks.
 */
@Composable
fun RadioNumericKeypad(
    onDigit: (Char) -> Unit,
    onClear: () -> Unit,
    onBackspace: () -> Unit,
    keyHeight: Dp? = null,
    modifier: Modifier = Modifier
) {
    // Sublabels are decorative only. Digit keys send just the first character of their label, so
    // "0" sends '0' and its "+" is never sent. "C" and "DEL" are the two action keys.
    val rows = listOf(
        listOf("1" to "ABC", "2" to "DEF", "3" to "GHI"),
        listOf("4" to "JKL", "5" to "MNO", "6" to "PQR"),
        listOf("7" to "STU", "8" to "VWX", "9" to "YZ"),
        listOf("C" to "清除", "0" to "+", "DEL" to "退格")
    )
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Rows are built with the layout rule set by the keyHeight note above each one.
        rows.forEach { row ->
            // - keyHeight 不为 null：每行使用固定高度
            // - keyHeight 为 null：改用 weight(1f) 使每行平分容器高度
            val rowModifier = if (keyHeight != null)
                Modifier.fillMaxWidth().height(keyHeight)
            else
                Modifier.fillMaxWidth().weight(1f)
            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (label, sublabel) ->
                    val isAction = label == "C" || label == "DEL"
                    // Each key's handler is remembered with its label and the three callbacks as
                    // keys, so TactileKeyButton gets the same lambda across recompositions unless
                    // a callback changes.
                    val handleClick = remember(label, onClear, onBackspace, onDigit) {
                        {
                            if (label == "C") onClear()
                            else if (label == "DEL") onBackspace()
                            else onDigit(label[0])
                        }
                    }
                    // Keys share the row width equally, and fillMaxHeight makes each key fill the
                    // fixed or weighted row height.
                    TactileKeyButton(
                        mainLabel = label,
                        subLabel = sublabel,
                        isAction = isAction,
                        onClick = handleClick,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
            }
        }
    }
}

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
    // The haptic handle is read in composition because the click wrapper below cannot read
    // CompositionLocals itself.
    val haptic = LocalHapticFeedback.current
    // This one interaction source is passed to clickable and also observed here. That is how the
    // key knows it is held down without drawing a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // isPressed stays true for as long as the pointer holds the key. It drives the offset,
    // padding, colours and border below.
    val isPressed by interactionSource.collectIsPressedAsState()
    
    // The keycap face slides down 2 dp while held and springs back on release, using the default
    // animation spec.
    val offsetY by animateDpAsState(
        targetValue = if (isPressed) 2.dp else 0.dp, 
        label = "keyOffset"
    )
    
    // The wrapper gives a light tick and then runs onClick. It fires on a completed click, not on
    // the initial touch, so a press that is dragged off the key does nothing.
    val finalOnClick = remember(haptic, onClick) {
        {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            onClick()
        }
    }
    
    // The dark base shows 3 dp below the keycap when it is up. When pressed, that padding drops to
    // 0, so together with the 2 dp offset the cap appears to sink into its well.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF0C0E11))
            .padding(bottom = if (isPressed) 0.dp else 3.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // indication = null turns off the ripple, leaving the sinking motion and colour change as
        // the only visual press feedback. The clickable sits on the inner cap, so the base's
        // bottom strip is not part of the tap target.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = offsetY)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (isPressed) {
                        // Both gradient stops use the same colour, so a pressed key looks flat
                        // while the Brush type stays the same as in the unpressed branch.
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
            // The DEL key shows a backspace icon and its sublabel instead of the text "DEL".
            // isAction is not used in this branch.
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
                    // Only "C" reaches this branch as an action key, so it is the only key whose
                    // main label turns orange.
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

/**
 * 超大按压式 PTT 按钮
 * 按住发射、松开结束，带按压动画、触感反馈、状态指示边框与发射音量光环。
 */
@Composable
fun OversizedPttButton(
    effectiveWalkieMode: TalkMode,
    joinedChannel: String?,
    targetId: String,
    isFmActive: Boolean,
    talkState: TalkState,
    powerMode: PowerMode,
    audioLevel: Float,
    buttonHeight: Dp = 88.dp,
    onPttDown: () -> Unit,
    onPttUp: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The haptic handle is read in composition and captured by the pointer-input coroutine.
    val haptic = LocalHapticFeedback.current
    // isFingerHeld tracks the physical touch independently of talkState. The gesture block below
    // sets and clears it.
    var isFingerHeld by remember { mutableStateOf(false) }
    // REQUESTING_TX counts as transmitting throughout this button. The face, outline, ring and
    // labels all switch as soon as a request is pending.
    val isTransmittingOrRequesting = talkState == TalkState.TRANSMITTING || talkState == TalkState.REQUESTING_TX
    val isReceiving = talkState == TalkState.RECEIVING
    val isOff = powerMode == PowerMode.OFF

    // 是否处于全按压阶段
    val displayPressed = isFingerHeld || isTransmittingOrRequesting

    // 物理压深动画：按下时面板向下推压
    val pressDepth by animateDpAsState(
        targetValue = if (displayPressed) 4.dp else 0.dp,
        label = "pttDepth"
    )

    // 按电源与通话状态切换的面板渐变色
    val topGradient = when {
        // The order of the branches is the priority. Power-off grey beats receive green, which beats
        // pressed red.
        isOff -> Color(0xFF3B4046)
        // In the pressed state the face is red whenever the finger is down or talkState reports TX
        // or a pending request. It therefore turns red on touch before the state confirms, and
        // stays red after release until talkState leaves TX.
        isReceiving -> Color(0xFF1F7A44)
        displayPressed -> Color(0xFFFF3D00)
        else -> RadioColors.safetyOrangeTop
    }
    // The bottom colours follow the same branch order as the top colours, so each state gets a
    // matching two-stop gradient.
    val bottomGradient = when {
        isOff -> Color(0xFF25292E) // 关机时沉郁的深暗炭灰漆面
        isReceiving -> Color(0xFF114B29) // 接收态深绿
        displayPressed -> Color(0xFFB71C1C) // 按压深沉红
        else -> RadioColors.safetyOrangeBottom
    }
    // Transmit red wins over receive green. There is no power-off branch, so the LED colour follows
    // talkState alone.
    val outlineColor = when {
        isTransmittingOrRequesting -> RadioColors.ledTxRed // 发射 -> 红 LED 长亮
        isReceiving -> RadioColors.ledRxGreen // 接收 -> 绿 LED 长亮
        else -> Color(0xFF4B281E)
    }

    // The outline thickens from 1.5 dp to 2 dp during TX, a pending request or RX, so active
    // states stand out even apart from colour.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(buttonHeight)
            .clip(RoundedCornerShape(18.dp))
            .background(RadioColors.bezelRecess) // 底下的微影窗槽
            .border(
                width = if (isTransmittingOrRequesting || isReceiving) 2.dp else 1.5.dp,
                color = outlineColor,
                shape = RoundedCornerShape(18.dp)
            )
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .pointerInput(powerMode) {
                // The gesture block restarts whenever powerMode changes. Each press sends exactly
                // one onPttDown and, once the finger lifts or the gesture is cancelled, one
                // onPttUp. Neither call is gated on power-off here.
                awaitEachGesture {
                    // 捕获用户按压即下发底层激活
                    awaitFirstDown(requireUnconsumed = false)
                    // The held flag is raised before the haptic and onPttDown, so the pressed look
                    // starts on the same frame as the touch. requireUnconsumed = false lets a
                    // touch already consumed by another handler still start a press.
                    isFingerHeld = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onPttDown()

                    // 松指或手势取消时切断流
                    waitForUpOrCancellation()
                    // waitForUpOrCancellation returns on lift and also on cancellation (returning
                    // null). Both paths clear the held flag and call onPttUp.
                    isFingerHeld = false
                    onPttUp()
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // 底部背影暗壳结构，表现出物理空腔堆叠
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 5.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(Color(0xFF08090B))
        )

        // 表面凸出的物理壳
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = if (displayPressed) 1.dp else 6.dp) // 压下时底部间隙收束
                .offset(y = pressDepth)
                .shadow(if (displayPressed) 2.dp else 8.dp, shape = RoundedCornerShape(13.dp))
                .clip(RoundedCornerShape(13.dp))
                .background(Brush.verticalGradient(listOf(topGradient, bottomGradient)))
                .border(
                    1.dp,
                    Color.White.copy(alpha = if (displayPressed) 0.12f else 0.28f),
                    RoundedCornerShape(13.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // 在面板两侧绘制防滑刻度
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The ridges are dark strokes, each paired with a faint white line just below that
                // reads as a highlight.
                val strokeColor = Color.Black.copy(alpha = 0.22f)
                val edgeColor = Color.White.copy(alpha = 0.10f)
                
                // Five ridge rows are spread from 24% to 76% of the height. The gap is 0.52h / 4 =
                // 0.13h, so a 70 px face gets rows at about 16.8, 25.9, 35.0, 44.1 and 53.2 px.
                val patternRows = 5
                val startYPx = size.height * 0.24f
                val gapYPx = size.height * 0.52f / (patternRows - 1)
                val lineWidthPx = 24.dp.toPx()

                // The left ridge starts 16 dp from the left edge and is 24 dp long. The right one
                // is mirrored to end 16 dp from the right edge.
                for (i in 0 until patternRows) {
                    val y = startYPx + (i * gapYPx)
                    
                    // 左右镜像绘制
                    drawLine(
                        color = strokeColor,
                        start = Offset(16.dp.toPx(), y),
                        end = Offset(16.dp.toPx() + lineWidthPx, y),
                        strokeWidth = 2.5.dp.toPx()
                    )
                    // The highlight sits 1.5 dp below the dark stroke and is 1 dp thick, forming
                    // the lower lip of each groove.
                    drawLine(
                        color = edgeColor,
                        start = Offset(16.dp.toPx(), y + 1.5.dp.toPx()),
                        end = Offset(16.dp.toPx() + lineWidthPx, y + 1.5.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                    
                    val rightX = size.width - 16.dp.toPx() - lineWidthPx
                    drawLine(
                        color = strokeColor,
                        start = Offset(rightX, y),
                        end = Offset(rightX + lineWidthPx, y),
                        strokeWidth = 2.5.dp.toPx()
                    )
                    drawLine(
                        color = edgeColor,
                        start = Offset(rightX, y + 1.5.dp.toPx()),
                        end = Offset(rightX + lineWidthPx, y + 1.5.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                }

                // 发射时按音量增加一层白色光环
                if (isTransmittingOrRequesting && audioLevel > 0.05f) {
                    // The ring appears only during TX or a pending request and only when the level
                    // is above 0.05. Alpha = 0.14 + 0.18L and radius = (0.35 + 0.35L) ×
                    // minDimension, centred on the canvas. L = 0.5 gives alpha 0.23 and radius
                    // 0.525 × minDimension, stroked 2 dp wide.
                    val outerRingAlpha = 0.14f + (audioLevel * 0.18f)
                    drawCircle(
                        color = Color.White.copy(alpha = outerRingAlpha),
                        radius = size.minDimension * (0.35f + audioLevel * 0.35f),
                        style = Stroke(width = 2.dp.toPx())
                    )
                }
            }

            // 图标、主标题与副标题
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // When off, the mic icon is swapped for a power glyph, matching the grey face
                    // and the "对讲机已关机" (radio is off) title.
                    Icon(
                        imageVector = if (isOff) Icons.Filled.PowerSettingsNew else Icons.Filled.Mic,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(22.dp)
                    )
                    // The title follows the first matching branch. Channel mode names the joined
                    // channel when there is one. A direct target appears only if it has exactly 6
                    // characters and FM is active. Every other idle case falls back to "按住说话 ·
                    // PTT" (hold to talk).
                    Text(
                        text = when {
                            isOff -> "对讲机已关机"
                            isTransmittingOrRequesting -> {
                                if (effectiveWalkieMode == TalkMode.CHANNEL) "松开结束 · 频道广播中" else "松开结束 · 发射中"
                            }
                            isReceiving -> "正在接收发言..."
                            effectiveWalkieMode == TalkMode.CHANNEL && joinedChannel != null -> "按住群讲 · CH ${joinedChannel}"
                            effectiveWalkieMode == TalkMode.CHANNEL -> "按住群讲 · PTT"
                            // With FM inactive, even a complete 6-character target is not named
                            // here, and the generic hold-to-talk title is shown instead.
                            targetId.length == 6 && isFmActive -> "按住对讲 · $targetId"
                            else -> "按住说话 · PTT"
                        },
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.2.sp
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                // The subtitle uses its own priority. Active FM outranks channel mode, so with
                // both active the FM dual-watch hint ("hold to talk pauses FM, release to resume")
                // is shown.
                Text(
                    text = when {
                        isOff -> "请拨动顶部开关至「待机」"
                        isTransmittingOrRequesting -> "REAL-TIME TRANSMITTING"
                        isReceiving -> "AUTO PLAYBACK ACTIVE"
                        isFmActive -> "DUAL WATCH · 按住说话自动暂避 FM，松手恢复"
                        effectiveWalkieMode == TalkMode.CHANNEL -> "MULTI-USER CHANNEL · 同频道多人实时收听"
                        else -> "HOLD TO TALK · 无需对方同意直接播放"
                    },
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
