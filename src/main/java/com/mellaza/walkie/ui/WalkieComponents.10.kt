package com.mellaza.walkie.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PowerSettingsNew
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState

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
    val haptic = LocalHapticFeedback.current
    var isFingerHeld by remember { mutableStateOf(false) }
    val isTransmittingOrRequesting = talkState == TalkState.TRANSMITTING || talkState == TalkState.REQUESTING_TX
    val isReceiving = talkState == TalkState.RECEIVING
    val isStandby = powerMode == PowerMode.OFF

    // 是否处于全按压阶段
    val displayPressed = isFingerHeld || isTransmittingOrRequesting

    // 物理压深动画：按下时面板向下推压
    val pressDepth by animateDpAsState(
        targetValue = if (displayPressed) 4.dp else 0.dp,
        label = "pttDepth"
    )

    // 按电源与通话状态切换的面板渐变色
    val topGradient = when {
        // The order of the branches is the priority. Standby grey beats receive green, which beats
        // pressed red.
        isStandby -> Color(0xFF3B4046)
        isReceiving -> Color(0xFF1F7A44)
        displayPressed -> Color(0xFFFF3D00)
        else -> RadioColors.SafetyOrangeTop
    }
    val bottomGradient = when {
        isStandby -> Color(0xFF25292E) // 关机时沉郁的深暗炭灰漆面
        isReceiving -> Color(0xFF114B29) // 接收态深绿
        displayPressed -> Color(0xFFB71C1C) // 按压深沉红
        else -> RadioColors.SafetyOrangeBottom
    }
    // Transmit red wins over receive green. There is no standby branch, so the LED colour follows
    // talkState alone.
    val outlineGlowOrReceive = when {
        isTransmittingOrRequesting -> RadioColors.LedTxRed // 发射 -> 红 LED 长亮
        isReceiving -> RadioColors.LedRxGreen // 接收 -> 绿 LED 长亮
        else -> Color(0xFF4B281E)
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(buttonHeight)
            .clip(RoundedCornerShape(18.dp))
            .background(RadioColors.BezelRecess) // 底下的微影窗槽
            .border(
                width = if (isTransmittingOrRequesting || isReceiving) 2.dp else 1.5.dp,
                color = outlineGlowOrReceive,
                shape = RoundedCornerShape(18.dp)
            )
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .pointerInput(powerMode) {
                // The gesture block restarts whenever powerMode changes. Each press sends exactly
                // one onPttDown and, once the finger lifts or the gesture is cancelled, one
                // onPttUp. Neither call is gated on standby here.
                awaitEachGesture {
                    // 捕获用户按压即下发底层激活
                    awaitFirstDown(requireUnconsumed = false)
                    isFingerHeld = true
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onPttDown()

                    // 松指或手势取消时切断流
                    waitForUpOrCancellation()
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
                val strokeColor = Color.Black.copy(alpha = 0.22f)
                val edgeColor = Color.White.copy(alpha = 0.10f)
                
                val patternRows = 5
                val startYPx = size.height * 0.24f
                // Rows are spread evenly from 24% to 76% of the height. With 5 rows the gap is
                // 0.52 / 4 = 0.13 of the height, so a 100 px panel gets rows at 24, 37, 50, 63 and
                // 76 px. patternRows must stay above 1, because the gap divides by patternRows -
                // 1.
                val gapYPx = size.height * 0.52f / (patternRows - 1)
                val lineWidthPx = 24.dp.toPx()

                for (i in 0 until patternRows) {
                    val y = startYPx + (i * gapYPx)
                    
                    // 左右镜像绘制
                    drawLine(
                        color = strokeColor,
                        start = Offset(16.dp.toPx(), y),
                        end = Offset(16.dp.toPx() + lineWidthPx, y),
                        strokeWidth = 2.5.dp.toPx()
                    )
                    drawLine(
                        color = edgeColor,
                        start = Offset(16.dp.toPx(), y + 1.5.dp.toPx()),
                        end = Offset(16.dp.toPx() + lineWidthPx, y + 1.5.dp.toPx()),
                        strokeWidth = 1.dp.toPx()
                    )
                    
                    // This mirrors the left inset, so each right-hand groove ends 16dp from the
                    // right edge.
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
                    // Alpha and radius grow linearly with audioLevel. At level 0.5 the alpha is
                    // 0.23 and the radius is 0.525 of the shorter side. At level 1 they reach 0.32
                    // and 0.70. Levels at or below 0.05 draw no ring.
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
                    Icon(
                        imageVector = if (isStandby) Icons.Filled.PowerSettingsNew else Icons.Filled.Mic,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(22.dp)
                    )
                    Text(
                        text = when {
                            isStandby -> "对讲机已关机"
                            // Transmit labels are checked before receive, so a state cannot show
                            // both.
                            isTransmittingOrRequesting -> {
                                if (effectiveWalkieMode == TalkMode.CHANNEL) "松开结束 · 频道广播中" else "松开结束 · 发射中"
                            }
                            isReceiving -> "正在接收发言..."
                            effectiveWalkieMode == TalkMode.CHANNEL && joinedChannel != null -> "按住群讲 · CH ${joinedChannel}"
                            effectiveWalkieMode == TalkMode.CHANNEL -> "按住群讲 · PTT"
                            // The target id appears only when it is exactly 6 characters long and
                            // FM is active. Otherwise the generic label is used.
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
                Text(
                    text = when {
                        isStandby -> "请拨动顶部开关至「待机」"
                        isTransmittingOrRequesting -> "REAL-TIME TRANSMITTING"
                        isReceiving -> "AUTO PLAYBACK ACTIVE"
                        // Active FM replaces the channel hint even in CHANNEL mode, because it is
                        // checked first.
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
