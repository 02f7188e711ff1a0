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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.LcdTheme
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkieUiState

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
        // Power off wins over theme. In either theme the brighter active background is used while
        // transmitting, while receiving, or while any pager message is unread, so an unread
        // message keeps the screen lit in standby.
        state.lcdTheme == LcdTheme.AMBER_GLOW -> if (isActiveBrightness || state.unreadPagerCount > 0) RadioColors.lcdAmberBgActive else RadioColors.lcdAmberBg
        else -> if (isActiveBrightness || state.unreadPagerCount > 0) RadioColors.lcdGreenBgActive else RadioColors.lcdGreenBg
    }
    val lcdInk = when {
        isOff -> RadioColors.lcdOffInk
        state.lcdTheme == LcdTheme.AMBER_GLOW -> RadioColors.lcdAmberInk
        else -> RadioColors.lcdGreenInk
    }
    // The powered-off muted ink is the off ink at 60% alpha, so labels stay distinguishable on the
    // dark screen.
    val lcdMuted = when {
        isOff -> RadioColors.lcdOffInk.copy(alpha = 0.6f)
        state.lcdTheme == LcdTheme.AMBER_GLOW -> RadioColors.lcdAmberInkMuted
        else -> RadioColors.lcdGreenInkMuted
    }

    // 闪烁指针动画：Alpha 在 1.0 / 0.25 之间循环切换
    val infiniteOpacity = rememberInfiniteTransition(label = "cursorBlink")
    // Alpha runs 1.0 → 0.25 over 520 ms and back again (Reverse), so one full blink cycle takes
    // 1040 ms. The transition keeps running whether or not any element reads cursorAlpha.
    val cursorAlpha by infiniteOpacity.animateFloat(
        initialValue = 1.0f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(
            animation = tween(520),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "cursorAlpha"
    )

    // Order matters: POWER OFF outranks everything, and TX/RX come before MUTE, so a muted radio
    // that is receiving still reads "RX 接收中". Connection state only shows when the radio is idle
    // and not muted.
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
            // Screws are inset 2 dp from each corner with a 2.6 dp radius. The slot spans 0.6
            // radius on each side of centre, so it is 1.2 × 2.6 ≈ 3.1 dp wide.
            val radPx = 2.6f.dp.toPx()
            val pad = 2.dp.toPx()
            val corners = listOf(
                Offset(pad, pad),
                Offset(size.width - pad, pad),
                Offset(pad, size.height - pad),
                Offset(size.width - pad, size.height - pad)
            )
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
                    val fenceHeight = 3.dp.toPx()
                    // Scan lines start at y = 0 and repeat every 3 dp with a 1 px stroke, e.g. a
                    // 90 dp tall panel gets 30 lines. drawBehind sits before the inner padding, so
                    // lines and glare span the whole panel, including the padded margin, beneath
                    // the text.
                    var yAxis = 0f
                    while (yAxis < size.height) {
                        drawLine(
                            color = Color.Black.copy(alpha = 0.04f),
                            start = Offset(0f, yAxis),
                            end = Offset(size.width, yAxis),
                            strokeWidth = 1f
                        )
                        yAxis += fenceHeight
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
                        SignalBarsIcon(
                            activeBars = when {
                                // Bars: 4 when online, 2 while connecting, and 0 when offline or
                                // powered off.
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

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 非 FM 模式下 FM 仍在播放时的快捷切换标签
                        val isPlaying = state.fmPlayState == FmPlayState.PLAYING ||
                                state.fmPlayState == FmPlayState.BUFFERING
                        // The chip appears only when powered, FM is PLAYING or BUFFERING, and
                        // another mode is selected. Unlike the mode switcher, its click is not
                        // limited to the idle state.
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

                        if (state.powerMode == PowerMode.MUTE && !isOff) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.VolumeOff,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = lcdInk
                            )
                        }

                        val clockText = when {
                            isOff -> "--:--"
                            // While transmitting or receiving this shows talkSeconds as
                            // minutes:seconds, e.g. 125 → "02:05". %02d is a minimum width, so
                            // 6000 s or more shows three minute digits. In standby it shows the
                            // online count, with negatives clamped to 0.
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
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "本机号",
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = lcdMuted
                        )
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
                                Icon(Icons.Filled.ContentCopy, contentDescription = "复制本机号", modifier = Modifier.size(11.dp), tint = lcdInk)
                                Text("复制", color = lcdInk, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                val isChannel = state.talkMode == TalkMode.CHANNEL
                val isFm = state.talkMode == TalkMode.FM

                // 主显示文字：频道 / 号码 / FM 频率
                val stationStr = when {
                    // Exhaustive over TalkMode with no else branch, so adding a mode makes this
                    // fail to compile until it gets an off-screen placeholder.
                    isOff -> when (state.talkMode) {
                        TalkMode.FM -> "FM ---.-"
                        TalkMode.CHANNEL -> "CH ----"
                        TalkMode.DIRECT -> "--- ---"
                    }
                    // While receiving, a channel id outranks a peer id. A channel receive shows
                    // "CH <id>" here, and the speaking peer appears in the right column.
                    state.talkState == TalkState.RECEIVING && state.activeChannelId != null -> "CH ${state.activeChannelId}"
                    state.talkState == TalkState.RECEIVING && state.activePeerId != null -> formatSixDigits(state.activePeerId)
                    isFm -> "FM ${state.fmCurrentStation.freqLabel}"
                    // Short channel ids are padded with '_' to four characters, so "12" shows as
                    // "CH 12__". padEnd never shortens, so a longer id is shown in full.
                    isChannel -> "CH ${state.channelId.padEnd(4, '_')}"
                    else -> state.targetId.padEnd(6, '_').let { "${it.substring(0, 3)} ${it.substring(3, 6)}" }
                }

                // 频道或号码尚未输入时，待机状态下主显示文字闪烁
                val isInputEmpty = when (state.talkMode) {
                    TalkMode.FM -> false
                    TalkMode.CHANNEL -> state.channelId.isEmpty()
                    TalkMode.DIRECT -> state.targetId.isEmpty()
                }
                // Blinks only when powered, idle and the active mode's input is empty. Alpha
                // swings between 0.25·0.35+0.45 = 0.5375 and 1.0·0.35+0.45 = 0.80, so the text
                // dims but never vanishes.
                val stationColor = if (!isOff && isInputEmpty && state.talkState == TalkState.IDLE) {
                    lcdInk.copy(alpha = cursorAlpha * 0.35f + 0.45f)
                } else {
                    lcdInk
                }

                // The target's status is looked up by targetId, and a target missing from the map
                // reads as UNKNOWN.
                val peerStatus = state.peerStatuses[state.targetId] ?: PeerStatus.UNKNOWN

                // 主显示区：模式切换 + 主显示文字 | 状态与存号按钮
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 模式快捷切换（小型反显切换器）
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // One chip per TalkMode, in declaration order. Switching is allowed
                            // only when powered and idle, so the mode cannot change mid-TX/RX.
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
                            Text(
                                text = stationStr,
                                fontFamily = FontFamily.Monospace,
                                fontSize = if (compact) 25.sp else 30.sp,
                                fontWeight = FontWeight.Black,
                                color = stationColor,
                                letterSpacing = 1.5.sp
                            )
                            // The MHz suffix shows only when powered, in FM mode and idle.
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
                        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                            // 频道接收时显示发言人
                            if (state.talkState == TalkState.RECEIVING && state.activeChannelId != null) {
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
                                    Box(
                                        modifier = Modifier
                                            .border(1.dp, lcdInk.copy(alpha = 0.65f), RoundedCornerShape(4.dp))
                                            .padding(horizontal = 5.dp, vertical = 2.dp)
                                    ) {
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
                                TalkMode.FM -> false
                                TalkMode.CHANNEL -> state.channelId.length == 4
                                TalkMode.DIRECT -> state.targetId.length == 6 && state.targetId != state.myId
                            }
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
                    val liveLevel = state.audioLevel
                    // The meter is labelled MIC while transmitting and SPK while receiving, since
                    // this branch is only reached in those two states.
                    val label = if (state.talkState == TalkState.TRANSMITTING) "MIC" else "SPK"
                    LcdVuMeter(liveLevel, label, lcdInk, lcdMuted.copy(alpha = 0.25f))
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
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Email, contentDescription = null, modifier = Modifier.size(13.dp), tint = lcdBg)
                            // A single unread message uses the short text. More than one appends
                            // the total, e.g. 3 → "您有一条消息待查看 (共3条)".
                            Text(
                                text = if (state.unreadPagerCount == 1) "您有一条消息待查看" else "您有一条消息待查看 (共${state.unreadPagerCount}条)",
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black,
                                color = lcdBg,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        Text(
                            text = "点击查看 ▶",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = lcdBg
                        )
                    }
                } else if (!isOff && isFm) {
                    val fmStatus = state.fmStatusText
                    // A non-null fmStatusText replaces the analog dial entirely. The dial returns
                    // only when the text is null.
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
                        // When powered off, the power-on hint replaces statusBanner.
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

                        // The callback chip needs a last caller that differs from the current
                        // target. Copying lastCallerId into the local missed lets the null check
                        // smart-cast it, so the click lambda passes a non-null String.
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
