/*
 * Builds the whole pager-style walkie-talkie screen from one immutable WalkieUiState, passing
 * every user action straight out through the callback parameters. The only state it owns is local
 * UI state: which dialogs are open, the pending compose request, the contact being edited and the
 * keypad/memory toggle. Available width and height decide between a compact layout and a roomy
 * one, which sizes the speaker, toolbar, keypad and PTT. FM mode swaps the lower deck for the FM
 * panel, and effectiveWalkieMode lets walkie-only actions keep working while FM is showing. All
 * dialogs are composed after the chassis, each driven by its own flag or nullable value.
 */
package com.mellaza.walkie.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.data.ContactEntry
import com.mellaza.walkie.data.FmStation
import com.mellaza.walkie.data.LcdTheme
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import com.mellaza.walkie.data.TalkState
import com.mellaza.walkie.data.WalkieUiState

/**
 * 整个复古 BB 机的根组装，按固定顺序从上到下排版：
 *
 *   电源拨杆 / 铭牌
 *   ──── LCD 显示屏 ────────────────────────────
 *   ──── 扬声器滤网 ────────────────────────────
 *   ──── 工具栏 ────────────────────────────────
 *   ──── 数字键盘 / 记忆区 / FM 面板 ───────────
 *   ──── 巨型 PTT ─────────────────────────────
 */
@Composable
fun WalkieTalkieScreen(
    state: WalkieUiState,
    hasMicPermission: Boolean,
    isIgnoringBatteryOpt: Boolean,
    onPowerModeChange: (PowerMode) -> Unit,
    onTalkModeChange: (TalkMode) -> Unit,
    onDigitPress: (Char) -> Unit,
    onClearActiveInput: () -> Unit,
    onBackspaceActiveInput: () -> Unit,
    onSelectContact: (ContactEntry) -> Unit,
    onQuickCallback: (String) -> Unit,
    onCopyMyId: () -> Unit,
    onSubmitNewMyId: (String) -> Unit,
    onResetIdFeedback: () -> Unit,
    onPttDown: () -> Unit,
    onPttUp: () -> Unit,
    onSendPager: (String, Boolean, String) -> Unit,
    onMarkPagerRead: () -> Unit,
    onDeletePagerMessage: (String) -> Unit,
    onClearPagerMessages: () -> Unit,
    onFmPrev: () -> Unit,
    onFmTogglePlay: () -> Unit,
    onFmNext: () -> Unit,
    onFmSelectStation: (FmStation) -> Unit,
    onFmToggleFavorite: (FmStation) -> Unit,
    onReconnect: () -> Unit,
    onToggleSfx: (Boolean) -> Unit,
    onToggleVoiceFilter: (Boolean) -> Unit,
    onSelectLcdTheme: (LcdTheme) -> Unit,
    onSaveContact: (id: String, name: String, isChannel: Boolean) -> Unit,
    onDeleteContact: (id: String, isChannel: Boolean) -> Unit,
    onRequestPermissions: () -> Unit,
    onRequestBatteryWhitelist: () -> Unit
) {
    // These flags use plain remember, so they last only as long as this composition; a dialog
    // opens by setting its flag and closes when its onDismiss resets it.
    var showSettings by remember { mutableStateOf(false) }
    var showChangeMyId by remember { mutableStateOf(false) }
    var showPagerInbox by remember { mutableStateOf(false) }
    // A non-null request both opens the compose dialog and carries its prefilled target, so one
    // value serves as flag and payload.
    var pagerComposeReq by remember { mutableStateOf<PagerComposeRequest?>(null) }
    var editingContact by remember { mutableStateOf<ContactEntry?>(null) }
    // 键盘 / 记忆区切换：仅 DIRECT / CHANNEL 生效；FM 强制键盘
    var deckViewMode by remember { mutableStateOf(DeckViewMode.KEYPAD) }

    // FM 模式下沿用最后一次 walkie 模式；文件夹按钮据此切回该 walkie 模式。
    val effectiveWalkieMode = if (state.talkMode == TalkMode.FM) state.lastWalkieMode else state.talkMode
    // When this is true, the stored deckViewMode is ignored but kept, so leaving FM brings back
    // the user's last keypad/memory choice.
    val isFmMode = state.talkMode == TalkMode.FM
    // BUFFERING and ducked playback count as playing for the PTT button, while the speaker grille
    // below lights up only for PLAYING.
    val isFmPlaying = state.fmPlayState == FmPlayState.PLAYING ||
        state.fmPlayState == FmPlayState.BUFFERING ||
        state.fmPlayState == FmPlayState.DUCKED_BY_WALKIE

    // Enables "save current" in the memory bank. A channel needs all 4 digits. A direct target
    // needs all 6 digits and must not be the user's own ID. For example, targetId "12345" gives
    // false, and so does a targetId equal to myId.
    val canSaveCurrent = when (effectiveWalkieMode) {
        TalkMode.CHANNEL -> state.channelId.length == 4
        TalkMode.DIRECT -> state.targetId.length == 6 && state.targetId != state.myId
        else -> false
    }

    // Picks the channel or target ID by effective mode. It reopens an existing contact with the
    // same ID and kind, so its saved name is edited, and otherwise starts a draft with an empty
    // name. The length check repeats here because this is also reached from the LCD save action,
    // not only from the gated memory-bank button.
    val openSaveCurrentDialog: () -> Unit = {
        val isChannel = effectiveWalkieMode == TalkMode.CHANNEL
        val id = if (isChannel) state.channelId else state.targetId
        val existing = state.contacts.firstOrNull { it.id == id && it.isChannel == isChannel }
        val draft = ContactEntry(
            id = id,
            name = "",
            isChannel = isChannel
        )
        val targetEntry = existing ?: draft
        val canSave = if (isChannel) id.length == 4 else id.length == 6
        if (canSave) {
            // Setting this non-null is what shows ContactEditDialog further down.
            editingContact = targetEntry
        }
    }

    // BoxWithConstraints exposes maxWidth and maxHeight after the system-bar and 6dp paddings, and
    // the layout decisions below are measured against these.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(RadioColors.chassisDark)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 6.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false
    ) {
        // Dp divided by Dp gives a plain Float. A zero width falls back to 2f so the division
        // never runs on zero, and 2f lands in the tall-phone branch.
        val aspectRatio = if (maxWidth <= 0.dp) 2f else (maxHeight / maxWidth)
        // Compact when the screen is squat or wide. For example, 700×800dp gives 1.14, which is
        // below 1.62, so it is compact. 400×800dp gives 2.0 and is under 500dp wide, so it is not.
        // Any width of 500dp or more is compact regardless of ratio.
        val isFoldableInner = aspectRatio < 1.62f || maxWidth >= 500.dp
        val gap = if (isFoldableInner) 6.dp else 10.dp
        val speakerH = if (isFoldableInner) 30.dp else 54.dp
        val speakerSlats = if (isFoldableInner) 3 else 4
        val toolbarH = if (isFoldableInner) 36.dp else 40.dp
        // The compact sizes are all smaller, so the fixed sections leave more height for the
        // weighted deck area.
        val pttH = if (isFoldableInner) 82.dp else 96.dp
        // 内屏下键盘填满剩余空间，否则使用固定键高
        val fixedKeyHeight: Dp? = if (isFoldableInner) null else 48.dp

        // 整台 BB 机本体：圆角 + 深色塑料 + 整身纵向渐变 + 描边
        val backChassis = Modifier
            .fillMaxHeight()
            .widthIn(max = 560.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        RadioColors.chassisBodyLight,
                        RadioColors.chassisBody,
                        Color(0xFF16191D)
                    )
                )
            )
            .border(
                width = 2.dp,
                color = Color(0xFF333A43),
                shape = RoundedCornerShape(26.dp)
            )

        // The two 10dp rails sit at either side, and the column takes all remaining width through
        // weight(1f). The chassis itself is capped at 560dp wide and centred by the outer box.
        Row(
            modifier = backChassis,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 左侧凹槽装饰
            SideGripRail(modifier = Modifier.width(10.dp).fillMaxHeight())

            // Sections are spaced by gap. Only the deck Box below carries a weight, so it absorbs
            // whatever height the fixed-height sections leave.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(horizontal = 7.dp, vertical = if (isFoldableInner) 6.dp else 10.dp),
                verticalArrangement = Arrangement.spacedBy(gap),
                horizontalAlignment = Alignment.Start
            ) {
                // ① 电源 / 铭牌
                RadioTopDeck(
                    state = state,
                    onPowerModeChange = onPowerModeChange,
                    onOpenSettings = { showSettings = true }
                )

                // ② LCD 显示屏
                RadioLcdDisplay(
                    state = state,
                    compact = isFoldableInner,
                    onTalkModeChange = onTalkModeChange,
                    onCopyMyId = onCopyMyId,
                    onEditMyId = {
                        onResetIdFeedback()
                        showChangeMyId = true
                    },
                    onSaveTarget = openSaveCurrentDialog,
                    onOpenPagerInbox = {
                        onMarkPagerRead()
                        showPagerInbox = true
                    },
                    onQuickCallback = onQuickCallback
                )

                // ③ 扬声器滤网
                SpeakerGrillePanel(
                    isReceiving = state.talkState == TalkState.RECEIVING || state.fmPlayState == FmPlayState.PLAYING,
                    audioLevel = if (state.talkState == TalkState.RECEIVING) state.audioLevel else 0.35f,
                    grilleHeight = speakerH,
                    holeRows = speakerSlats
                )

                // ④ 功能工具栏
                RadioFunctionToolbar(
                    unreadPagerCount = state.unreadPagerCount,
                    savedCount = state.contacts.size,
                    deckViewMode = if (isFmMode) DeckViewMode.KEYPAD else deckViewMode,
                    barHeight = toolbarH,
                    onOpenPagerInbox = {
                        onMarkPagerRead()
                        showPagerInbox = true
                    },
                    onOpenPagerCompose = {
                        val isChannel = effectiveWalkieMode == TalkMode.CHANNEL
                        pagerComposeReq = PagerComposeRequest(
                            targetId = if (isChannel) state.channelId else state.targetId,
                            isChannel = isChannel
                        )
                    },
                    onToggleDeckViewMode = {
                        // FM 模式下 folder 直接跳回最后 walkie 模式的记忆区
                        if (isFmMode) {
                            // This switches out of FM first. Then setting MEMORY_BANK means the
                            // deck shows the memory bank once isFmMode turns false.
                            onTalkModeChange(effectiveWalkieMode)
                            deckViewMode = DeckViewMode.MEMORY_BANK
                        } else {
                            // This is a plain two-way flip, and it only runs outside FM.
                            deckViewMode = if (deckViewMode == DeckViewMode.KEYPAD) {
                                DeckViewMode.MEMORY_BANK
                            } else {
                                DeckViewMode.KEYPAD
                            }
                        }
                    }
                )

                // ⑤ 数字键盘 / 记忆区 / FM 面板：FM 模式显示 FM 面板；walkie 模式按 deckViewMode 切换
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center
                ) {
                    // The order of branches matters: FM is tested first, so the FM panel wins
                    // whatever deckViewMode holds.
                    when {
                        isFmMode -> FmRadioDeckPanel(
                            stations = state.fmStations,
                            favoriteIds = state.fmFavoriteIds,
                            currentStation = state.fmCurrentStation,
                            playState = state.fmPlayState,
                            onPrevStation = onFmPrev,
                            onTogglePlay = onFmTogglePlay,
                            onNextStation = onFmNext,
                            onSelectStation = onFmSelectStation,
                            onToggleFavorite = onFmToggleFavorite,
                            modifier = Modifier.fillMaxSize()
                        )
                        // With a null key height (compact), the keypad fills the whole deck so its
                        // keys stretch. With 48dp keys, it takes only full width and is centred
                        // vertically in the Box.
                        deckViewMode == DeckViewMode.KEYPAD -> RadioNumericKeypad(
                            onDigit = onDigitPress,
                            onClear = onClearActiveInput,
                            onBackspace = onBackspaceActiveInput,
                            keyHeight = fixedKeyHeight,
                            modifier = if (fixedKeyHeight == null) Modifier.fillMaxSize() else Modifier.fillMaxWidth()
                        )
                        else -> RadioMemoryBankPanel(
                            contacts = state.contacts,
                            talkMode = effectiveWalkieMode,
                            selectedTargetId = state.targetId,
                            selectedChannelId = state.channelId,
                            peerStatuses = state.peerStatuses,
                            channelCounts = state.channelCounts,
                            canSaveCurrent = canSaveCurrent,
                            onSaveCurrent = openSaveCurrentDialog,
                            onSelectContact = onSelectContact,
                            onEditContact = { edited -> editingContact = edited },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }

                // ⑥ 巨型 PTT
                OversizedPttButton(
                    effectiveWalkieMode = effectiveWalkieMode,
                    joinedChannel = state.joinedChannel,
                    targetId = state.targetId,
                    isFmActive = isFmPlaying,
                    talkState = state.talkState,
                    powerMode = state.powerMode,
                    audioLevel = state.audioLevel,
                    buttonHeight = pttH,
                    onPttDown = onPttDown,
                    onPttUp = onPttUp
                )
            }

            // 右侧凹槽装饰
            SideGripRail(modifier = Modifier.width(10.dp).fillMaxHeight())
        }
    }

    // ── 各类弹窗 ──────────────────────────────────────────────────
    if (showPagerInbox) {
        // Opening the inbox, from here or from the LCD or toolbar, first calls onMarkPagerRead.
        // Reply and new-message set pagerComposeReq without clearing showPagerInbox, so the inbox
        // stays up underneath the compose dialog.
        BbPagerInboxDialog(
            messages = state.pagerMessages,
            contacts = state.contacts,
            theme = state.lcdTheme,
            onDismiss = { showPagerInbox = false },
            onReply = { targetId, isChannel ->
                pagerComposeReq = PagerComposeRequest(targetId, isChannel)
            },
            onNewMessage = {
                val isChannel = effectiveWalkieMode == TalkMode.CHANNEL
                pagerComposeReq = PagerComposeRequest(
                    targetId = if (isChannel) state.channelId else state.targetId,
                    isChannel = isChannel
                )
            },
            onDeleteMessage = onDeletePagerMessage,
            onClearAll = onClearPagerMessages
        )
    }
    // The compose dialog shows for as long as a request exists. Only its onDismiss clears the
    // request; onSendPager is handed through unchanged.
    pagerComposeReq?.let { req ->
        BbPagerComposeDialog(
            initialTarget = req.targetId,
            isChannel = req.isChannel,
            onDismiss = { pagerComposeReq = null },
            onSend = onSendPager
        )
    }
    // Both entry points, the LCD edit action and the settings dialog, call onResetIdFeedback
    // before showing this, so stale feedback from an earlier attempt is not displayed.
    if (showChangeMyId) {
        ChangeMyIdDialog(
            currentId = state.myId,
            feedback = state.idChangeFeedback,
            onDismiss = { showChangeMyId = false },
            onSubmit = onSubmitNewMyId,
            onFeedbackReset = onResetIdFeedback
        )
    }
    // Opening the ID change from settings leaves showSettings set, so settings is still open after
    // the ID dialog is dismissed.
    if (showSettings) {
        SettingsDialog(
            state = state,
            hasMicPermission = hasMicPermission,
            isIgnoringBatteryOpt = isIgnoringBatteryOpt,
            onDismiss = { showSettings = false },
            onReconnect = onReconnect,
            onChangeMyId = {
                onResetIdFeedback()
                showChangeMyId = true
            },
            onToggleSfx = onToggleSfx,
            onToggleVoiceFilter = onToggleVoiceFilter,
            onSelectLcdTheme = onSelectLcdTheme,
            onRequestPermissions = onRequestPermissions,
            onRequestBatteryWhitelist = onRequestBatteryWhitelist
        )
    }
    // exists is recomputed from state.contacts on every recomposition, so it reflects the list
    // after a save or delete has come back through the state. Delete always targets the ID and
    // kind of the entry the dialog was opened with.
    editingContact?.let { entry ->
        val exists = state.contacts.any { it.id == entry.id && it.isChannel == entry.isChannel }
        ContactEditDialog(
            id = entry.id,
            initialName = entry.name,
            isChannel = entry.isChannel,
            exists = exists,
            onDismiss = { editingContact = null },
            onSave = onSaveContact,
            onDelete = { onDeleteContact(entry.id, entry.isChannel) }
        )
    }
}

/**
 * Draws decorative diagonal grooves down a narrow strip on a dark background.
 */
@Composable
private fun SideGripRail(modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier.background(Color(0xFF121518))
    ) {
        // All geometry is converted to pixels with the current density. Grooves repeat every 11dp
        // and are kept 36dp clear of the top and bottom edges.
        val ridgeGap = 11.dp.toPx()
        val inset = 36.dp.toPx()
        var y = inset
        // For example, a 300dp-tall rail draws ridges at y = 36, 47, … 256dp, which is 21 ridges,
        // since 267 is not below 264. A rail shorter than 72dp draws none.
        while (y < size.height - inset) {
            // The lighter highlight slants 3dp downward across the rail width, with 1dp left clear
            // at each side.
            drawLine(
                color = Color(0xFF2D333B),
                start = Offset(1.dp.toPx(), y),
                end = Offset(size.width - 1.dp.toPx(), y + 3.dp.toPx()),
                strokeWidth = 2.dp.toPx()
            )
            // A darker, thinner shadow sits 3dp below the highlight with the same slant, which
            // makes each pair read as a groove.
            drawLine(
                color = Color(0xFF070809),
                start = Offset(1.dp.toPx(), y + 3.dp.toPx()),
                end = Offset(size.width - 1.dp.toPx(), y + 6.dp.toPx()),
                strokeWidth = 1.5.dp.toPx()
            )
            // The step is in pixels, so the spacing between ridges stays 11dp on every density.
            y += ridgeGap
        }
    }
}
