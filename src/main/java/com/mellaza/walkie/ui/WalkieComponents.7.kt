package com.mellaza.walkie.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdd
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.data.ContactEntry
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.data.TalkMode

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
    val haptic = LocalHapticFeedback.current
    // The filter lives in plain remember, not rememberSaveable. It returns to ALL whenever this
    // panel leaves composition or the activity is recreated.
    var filter by remember { mutableStateOf(MemoryFilter.ALL) }
    // The filtered list is recomputed only when the contacts list or the filter changes. An
    // unchanged list across recompositions reuses the previous result.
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
                MemoryFilter.entries.forEach { item ->
                    val selected = filter == item
                    // Counts come from the full list, not the filtered one, so each chip shows its
                    // own total whatever filter is active. For example, with 3 channels and 2
                    // numbers the chips always read 5, 3 and 2.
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
                                if (selected) RadioColors.SafetyOrangeMid else Color(0xFF2D333C),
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

            // The save button appears only when canSaveCurrent is true. Its label switches between
            // channel and number wording by talk mode, and the action itself is left to
            // onSaveCurrent.
            if (canSaveCurrent) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF2B2018))
                        .border(1.dp, RadioColors.SafetyOrangeMid, RoundedCornerShape(6.dp))
                        .clickable(onClick = onSaveCurrent)
                        .padding(horizontal = 7.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.BookmarkAdd,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = RadioColors.SafetyOrangeTop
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

        if (filteredContacts.isEmpty()) {
            // Both the empty hint and the grid use weight(1f), so either one takes the height left
            // below the chip row. The panel's size therefore does not jump when the list empties.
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
                            // The empty message names the active filter. An empty CHANNELS view
                            // can therefore be told apart from an empty bank.
                            MemoryFilter.ALL -> "电台存储库为空"
                            MemoryFilter.CHANNELS -> "暂无已存储的多人频道"
                            MemoryFilter.CONTACTS -> "暂无已存储的个人号码"
                        },
                        color = Color(0xFF8C96A3),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "返回键盘输入 6 位号码或 4 位频道号，点绿屏「存号/存台」即可加入",
                        color = Color(0xFF636C77),
                        fontSize = 11.sp
                    )
                }
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                contentPadding = PaddingValues(bottom = 2.dp)
            ) {
                // The key is prefixed by kind so that a channel and a personal number sharing the
                // same id string still get distinct keys. Duplicate keys in a lazy grid throw at
                // runtime.
                items(
                    filteredContacts,
                    key = { item -> "${if (item.isChannel) "ch" else "id"}_${item.id}" }
                ) { contact ->
                    val isChannel = contact.isChannel
                    // Highlighting follows the active talk mode. In channel mode only the matching
                    // channel is marked, and otherwise only the matching personal number. An entry
                    // whose id equals the other mode's selection stays unmarked.
                    val selected = if (talkMode == TalkMode.CHANNEL) {
                        isChannel && selectedChannelId == contact.id
                    } else {
                        !isChannel && selectedTargetId == contact.id
                    }
                    val displayName = displayNameForContact(contact)
                    // Status is looked up by bare id for both kinds, and a missing entry counts as
                    // OFFLINE. For channels the result only affects the OFFLINE colour branch,
                    // since the dot is drawn for personal numbers only.
                    val status = peerStatuses[contact.id] ?: PeerStatus.OFFLINE
                    val statusColor = when (status) {
                        PeerStatus.ONLINE -> Color(0xFF16C47F)
                        PeerStatus.MUTED -> Color(0xFF40E0FF)
                        PeerStatus.BUSY -> Color(0xFFFFB347)
                        // An offline channel gets the same green as the channel icon tint. This
                        // keeps channel tiles visually distinct from offline personal numbers.
                        PeerStatus.OFFLINE, PeerStatus.UNKNOWN -> if (isChannel) Color(0xFF74D680) else Color(0xFF748074)
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) Color(0xFF132119) else Color(0xFF101011))
                            .border(
                                if (selected) 1.5.dp else 1.dp,
                                if (selected) RadioColors.SafetyOrangeMid else Color(0xFF242C24),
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
                        // The badge background has three states: selected, unselected channel, and
                        // unselected personal number. The border only distinguishes selected from
                        // unselected.
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(
                                    if (selected) Color(0xFF17281F) else {
                                        if (isChannel) Color(0xFF12261B) else Color(0xFF101011)
                                    }
                                )
                                .border(1.dp, if (selected) RadioColors.SafetyOrangeMid else Color(0xFF2E382E), RoundedCornerShape(5.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = if (isChannel) Icons.Filled.Groups else Icons.Filled.Person,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = if (selected) RadioColors.SafetyOrangeTop else if (isChannel) Color(0xFF74D680) else Color(0xFF748074)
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
                                // The name is capped at 60dp and ellipsized to one line. This
                                // leaves room for the status dot inside a half-width grid cell.
                                Text(
                                    text = displayName,
                                    color = if (selected) Color.White else Color(0xFFC9D1C9),
                                    fontSize = 11.sp,
                                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.widthIn(max = 60.dp)
                                )
                                // Only personal numbers show a presence dot, since the status
                                // colour comes from per-peer data.
                                if (!isChannel) {
                                    Box(
                                        modifier = Modifier
                                            .size(5.dp)
                                            .clip(RoundedCornerShape(3.dp))
                                            .background(statusColor)
                                    )
                                }
                            }
                            Text(
                                text = if (isChannel) {
                                    "频道 ${contact.remark ?: ""} · 🔒${channelCounts[contact.id] ?: 0}人"
                                } else {
                                    "${contact.id} · ${status.label}"
                                },
                                color = if (selected) RadioColors.SafetyOrangeTop else Color(0xFF748074),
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
