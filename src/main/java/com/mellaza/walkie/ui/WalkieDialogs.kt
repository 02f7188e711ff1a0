package com.mellaza.walkie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.ContactEntry
import com.mellaza.walkie.data.IdChangeFeedback
import com.mellaza.walkie.data.LcdTheme
import com.mellaza.walkie.data.PagerMessage
import com.mellaza.walkie.data.WalkieUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ── 共用部件 ──────────────────────────────────────────────────

/** LCD 底色、墨色、淡墨，按主题取。 */
private data class LcdPalette(val bg: Color, val ink: Color, val muted: Color)

private fun lcdPalette(theme: LcdTheme) = when (theme) {
    LcdTheme.AMBER_GLOW -> LcdPalette(RadioColors.lcdAmberBg, RadioColors.lcdAmberInk, RadioColors.lcdAmberInkMuted)
    LcdTheme.RETRO_GREEN -> LcdPalette(RadioColors.lcdGreenBg, RadioColors.lcdGreenInk, RadioColors.lcdGreenInkMuted)
}

/** Keeps digits only, at most [max] of them, as the keypad does. */
private fun digitsOnly(value: String, max: Int) = value.filter { it.isDigit() }.take(max)

/** 机身外壳弹窗：圆角金属框、标题与「关闭」键；内容可纵向滚动。 */
@Composable
private fun ChassisDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Brush.verticalGradient(listOf(RadioColors.chassisBodyLight, RadioColors.chassisBody)))
                .border(1.5.dp, RadioColors.metalTrim, RoundedCornerShape(16.dp))
                .verticalScroll(rememberScrollState())
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    color = RadioColors.keyText,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                )
                ChassisButton("关闭", onDismiss)
            }
            content()
        }
    }
}

/** 机身按键：普通键为深灰渐变，[accent] 为安全橙。 */
@Composable
private fun ChassisButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    enabled: Boolean = true
) {
    val shape = RoundedCornerShape(8.dp)
    val fill = if (accent) {
        listOf(RadioColors.safetyOrangeTop, RadioColors.safetyOrangeBottom)
    } else {
        listOf(RadioColors.keyTop, RadioColors.keyBottom)
    }
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .background(Brush.verticalGradient(fill))
            .border(1.dp, if (accent) RadioColors.safetyOrangeMid else Color(0xFF424B57), shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (accent) Color.White else RadioColors.keyText,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** 液晶屏嵌框：凹槽深色边框里的 LCD 底。 */
@Composable
private fun LcdPanel(
    lcd: LcdPalette,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(lcd.bg)
            .border(2.dp, RadioColors.bezelRecess, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content
    )
}

/**
 * LCD 风格输入框。标签画在装饰框里，和输入合成同一个节点，所以测试可以按标签找到它并输入。
 */
@Composable
private fun LcdTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    lcd: LcdPalette,
    modifier: Modifier = Modifier,
    digits: Boolean = false,
    singleLine: Boolean = true
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        keyboardOptions = if (digits) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        textStyle = TextStyle(
            color = lcd.ink,
            fontSize = if (digits) 20.sp else 15.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
            letterSpacing = if (digits) 3.sp else 0.sp
        ),
        cursorBrush = SolidColor(lcd.ink),
        modifier = modifier.fillMaxWidth(),
        decorationBox = { inner ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(lcd.bg)
                    .border(2.dp, RadioColors.bezelRecess, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            ) {
                Text(label, color = lcd.muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                inner()
            }
        }
    )
}

private val timeFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

// ── BB 寻呼信箱 ───────────────────────────────────────────────

/**
 * 寻呼信箱：新消息在前。点一条选中它，选中条目下出现「回复」「删除」；默认选中最新一条。
 * 频道消息回复到频道，个人消息回复给对方号码。回复和写新消息都不关闭信箱。
 */
@Composable
fun BbPagerInboxDialog(
    messages: List<PagerMessage>,
    contacts: List<ContactEntry>,
    theme: LcdTheme,
    onDismiss: () -> Unit,
    onReply: (targetId: String, isChannel: Boolean) -> Unit,
    onNewMessage: () -> Unit,
    onDeleteMessage: (id: String) -> Unit,
    onClearAll: () -> Unit
) {
    val lcd = lcdPalette(theme)
    val sorted = remember(messages) { messages.sortedByDescending { it.timestamp } }
    var selectedId by remember { mutableStateOf<String?>(null) }
    val selected = sorted.firstOrNull { it.id == selectedId } ?: sorted.firstOrNull()

    // 存储名 + 号码；没有存名字时只显示号码。
    fun label(id: String, isChannel: Boolean): String {
        val name = contacts.firstOrNull { it.id == id && it.isChannel == isChannel }?.name
        val shown = if (isChannel) id else formatSixDigits(id)
        return if (name.isNullOrBlank()) shown else "$name $shown"
    }

    ChassisDialog(title = "BB 寻呼信箱", onDismiss = onDismiss) {
        Text(
            text = "共 ${sorted.size} 条",
            color = RadioColors.keySubText,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace
        )
        if (sorted.isEmpty()) {
            LcdPanel(lcd) {
                Text("暂无寻呼消息", color = lcd.muted, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(sorted, key = { it.id }) { msg ->
                    val isSelected = msg.id == selected?.id
                    val channel = msg.channelId
                    val header = when {
                        msg.isIncoming && channel != null -> "◀ 频道 ${label(channel, true)} · ${label(msg.peerId, false)}"
                        msg.isIncoming -> "◀ 来自 ${label(msg.peerId, false)}"
                        channel != null -> "▶ 发往频道 ${label(channel, true)}"
                        else -> "▶ 发给 ${label(msg.peerId, false)}"
                    }
                    LcdPanel(
                        lcd = lcd,
                        modifier = Modifier
                            .border(
                                1.5.dp,
                                if (isSelected) RadioColors.safetyOrangeMid else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            )
                            .clickable { selectedId = msg.id }
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = header,
                                color = if (msg.isIncoming) lcd.ink else lcd.muted,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = if (msg.isIncoming && !msg.isRead) FontWeight.Black else FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                text = timeFormat.format(Date(msg.timestamp)),
                                color = lcd.muted,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        Text(msg.text, color = lcd.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        if (isSelected) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                ChassisButton("回复", onClick = {
                                    if (channel != null) onReply(channel, true) else onReply(msg.peerId, false)
                                })
                                ChassisButton("删除", onClick = { onDeleteMessage(msg.id) })
                            }
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            ChassisButton("清空", onClick = onClearAll, enabled = sorted.isNotEmpty())
            ChassisButton("写新消息", onClick = onNewMessage, accent = true)
        }
    }
}

// ── BB 寻呼编写 ───────────────────────────────────────────────

/**
 * 编写寻呼：目标可在 6 位号码与 4 位频道间切换（切换时清空目标）。发送后不关闭，直到 onDismiss；
 * 号码长度与空文本由服务端一侧判断并给出提示。
 */
@Composable
fun BbPagerComposeDialog(
    initialTarget: String,
    isChannel: Boolean,
    onDismiss: () -> Unit,
    onSend: (target: String, isChannel: Boolean, text: String) -> Unit
) {
    val lcd = lcdPalette(LcdTheme.RETRO_GREEN)
    var toChannel by remember { mutableStateOf(isChannel) }
    var target by remember { mutableStateOf(digitsOnly(initialTarget, if (isChannel) 4 else 6)) }
    var body by remember { mutableStateOf("") }

    ChassisDialog(title = "BB 寻呼编写", onDismiss = onDismiss) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(false to "个人号码", true to "多人频道").forEach { (ch, text) ->
                KindChip(text = text, selected = toChannel == ch, onClick = {
                    if (toChannel != ch) {
                        toChannel = ch
                        target = ""
                    }
                })
            }
        }
        LcdTextField(
            value = target,
            onValueChange = { target = digitsOnly(it, if (toChannel) 4 else 6) },
            label = if (toChannel) "频道号 (4位)" else "对方号码 (6位)",
            lcd = lcd,
            digits = true
        )
        LcdTextField(
            value = body,
            onValueChange = { body = it },
            label = "寻呼内容",
            lcd = lcd,
            singleLine = false
        )
        ChassisButton(
            text = "发送",
            onClick = { onSend(target, toChannel, body) },
            accent = true,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/** 选择片：选中时安全橙描边，同记忆库的筛选片。 */
@Composable
private fun KindChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) Color(0xFF313944) else Color(0xFF1B1F25))
            .border(1.dp, if (selected) RadioColors.safetyOrangeMid else Color(0xFF2D333C), RoundedCornerShape(6.dp))
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp)
    ) {
        Text(
            text = text,
            color = if (selected) Color.White else Color(0xFF8C96A3),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

// ── 修改本机号码 ───────────────────────────────────────────────

/**
 * 输入 6 位新号码并提交；格式由服务端校验。出结果（成功/失败）后再编辑，会先复位反馈。
 */
@Composable
fun ChangeMyIdDialog(
    currentId: String,
    feedback: IdChangeFeedback,
    onDismiss: () -> Unit,
    onSubmit: (newId: String) -> Unit,
    onFeedbackReset: () -> Unit
) {
    val lcd = lcdPalette(LcdTheme.RETRO_GREEN)
    var newId by remember { mutableStateOf("") }
    val checking = feedback is IdChangeFeedback.Checking

    ChassisDialog(title = "修改本机号码", onDismiss = onDismiss) {
        Text(
            text = "当前号码 ${formatSixDigits(currentId)}",
            color = RadioColors.keySubText,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace
        )
        LcdTextField(
            value = newId,
            onValueChange = {
                if (feedback is IdChangeFeedback.Success || feedback is IdChangeFeedback.Failed) onFeedbackReset()
                newId = digitsOnly(it, 6)
            },
            label = "新号码 (6位)",
            lcd = lcd,
            digits = true
        )
        when (feedback) {
            IdChangeFeedback.Idle -> Unit
            IdChangeFeedback.Checking -> FeedbackText("校验中…", RadioColors.ledAmber)
            is IdChangeFeedback.Success -> FeedbackText("已改为 ${formatSixDigits(feedback.newId)}", RadioColors.ledRxGreen)
            is IdChangeFeedback.Failed -> FeedbackText(feedback.message, RadioColors.ledTxRed)
        }
        ChassisButton(
            text = "提交",
            onClick = { onSubmit(newId) },
            accent = true,
            enabled = !checking,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun FeedbackText(text: String, color: Color) {
    Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

// ── 设置 ──────────────────────────────────────────────────────

/**
 * 设置：连接状态与重连、本机号码与改号入口、音效/滤波开关、LCD 主题、麦克风权限与电池优化豁免。
 */
@Composable
fun SettingsDialog(
    state: WalkieUiState,
    hasMicPermission: Boolean,
    isIgnoringBatteryOpt: Boolean,
    onDismiss: () -> Unit,
    onReconnect: () -> Unit,
    onChangeMyId: () -> Unit,
    onToggleSfx: (Boolean) -> Unit,
    onToggleVoiceFilter: (Boolean) -> Unit,
    onSelectLcdTheme: (LcdTheme) -> Unit,
    onRequestPermissions: () -> Unit,
    onRequestBatteryWhitelist: () -> Unit
) {
    val lcd = lcdPalette(state.lcdTheme)
    val connText = when (state.connectionState) {
        ConnectionState.OFFLINE -> "离线"
        ConnectionState.CONNECTING -> "连接中…"
        ConnectionState.ONLINE -> "在线"
        ConnectionState.ERROR -> "连接出错"
    }

    ChassisDialog(title = "电台设置", onDismiss = onDismiss) {
        LcdPanel(lcd) {
            Text("连接：$connText", color = lcd.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            Text("本机：${formatSixDigits(state.myId)}", color = lcd.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChassisButton("重连", onClick = onReconnect)
            ChassisButton("修改号码", onClick = onChangeMyId)
        }

        SettingSwitch("按键音效", state.sfxEnabled, onToggleSfx)
        SettingSwitch("对讲变声滤波", state.voiceFilterEnabled, onToggleVoiceFilter)

        SectionLabel("LCD 主题")
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LcdTheme.entries.forEach { theme ->
                KindChip(text = theme.label, selected = theme == state.lcdTheme, onClick = { onSelectLcdTheme(theme) })
            }
        }

        StatusRow(
            text = if (hasMicPermission) "麦克风权限：已授权" else "麦克风权限：未授权",
            ok = hasMicPermission,
            action = "申请权限",
            onAction = onRequestPermissions
        )
        StatusRow(
            text = if (isIgnoringBatteryOpt) "电池优化：已豁免" else "电池优化：未豁免",
            ok = isIgnoringBatteryOpt,
            action = "申请豁免",
            onAction = onRequestBatteryWhitelist
        )
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = RadioColors.keySubText, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
}

/** 整行可点的开关，行文字即开关的名字。 */
@Composable
private fun SettingSwitch(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(RadioColors.chassisDark)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text, color = RadioColors.keyText, fontSize = 13.sp)
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = RadioColors.safetyOrangeMid,
                uncheckedThumbColor = RadioColors.keySubText,
                uncheckedTrackColor = RadioColors.ledOff
            )
        )
    }
}

/** 状态指示灯 + 文字 + 申请键。 */
@Composable
private fun StatusRow(text: String, ok: Boolean, action: String, onAction: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .padding(start = 2.dp)
                .size(8.dp)
                .clip(RoundedCornerShape(50))
                .background(if (ok) RadioColors.ledRxGreen else RadioColors.ledTxRed)
        )
        Text(text, color = RadioColors.keyText, fontSize = 12.sp, modifier = Modifier.weight(1f))
        ChassisButton(action, onClick = onAction)
    }
}

// ── 记忆库条目编辑 ─────────────────────────────────────────────

/**
 * 编辑记忆库条目的名称。保存后不关闭（条目存在后出现「删除」）；删除后关闭。
 */
@Composable
fun ContactEditDialog(
    id: String,
    initialName: String,
    isChannel: Boolean,
    exists: Boolean,
    onDismiss: () -> Unit,
    onSave: (id: String, name: String, isChannel: Boolean) -> Unit,
    onDelete: () -> Unit
) {
    val lcd = lcdPalette(LcdTheme.RETRO_GREEN)
    var name by remember { mutableStateOf(initialName) }

    ChassisDialog(title = if (exists) "编辑存储" else "存入记忆库", onDismiss = onDismiss) {
        LcdPanel(lcd) {
            Text(if (isChannel) "多人频道" else "个人号码", color = lcd.muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
            Text(
                text = if (isChannel) id else formatSixDigits(id),
                color = lcd.ink,
                fontSize = 22.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp
            )
        }
        LcdTextField(value = name, onValueChange = { name = it }, label = "名称（可留空）", lcd = lcd)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)
        ) {
            if (exists) {
                ChassisButton("删除", onClick = {
                    onDelete()
                    onDismiss()
                })
            }
            ChassisButton("保存", onClick = { onSave(id, name.trim(), isChannel) }, accent = true)
        }
    }
}
