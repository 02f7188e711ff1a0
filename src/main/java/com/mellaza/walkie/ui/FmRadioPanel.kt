/*
 * Draws an FM radio panel in Compose. It has an analog dial bar that maps a frequency in MHz onto
 * the 87.5–108 band with tick marks and a pointer, and a deck with transport keys, category tabs
 * and a two-column station grid. The deck keeps only the selected tab as its own state. The
 * station list, favorites, current station and play state all come from the caller, and every tap
 * is reported back through callbacks instead of changing data here. A private key composable gives
 * the three transport buttons a shared shape and tap handling.
 */
package com.mellaza.walkie.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.data.FmCategory
import com.mellaza.walkie.data.FmStation

/**
 * 模拟调频刻度条：87.5–108 MHz 刻度与当前频率指针。
 */
@Composable
fun FmAnalogScaleBar(
    freqMhz: Float,
    inkColor: Color,
    mutedColor: Color,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps the pointer inside the bar. For example, 80 MHz draws at the left end and 110
    // MHz at the right end.
    val clampedFreq = freqMhz.coerceIn(87.5f, 108f)
    // Fraction of the band from 0 to 1. For example, 98.0 MHz gives (98 − 87.5) / 20.5 ≈ 0.512,
    // which puts the pointer just past the middle.
    val progressFrac = (clampedFreq - 87.5f) / (108f - 87.5f)

    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The end labels are fixed text that matches the clamp range above, so the two must change
        // together.
        Text("87.5", fontSize = 8.sp, color = mutedColor, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        Canvas(modifier = Modifier
            .weight(1f)
            .height(14.dp)
        ) {
            // The baseline sits at 65% of the canvas height. Ticks rise from it toward the top,
            // while the pointer spans the full height.
            val baselineY = size.height * 0.65f
            drawLine(
                color = mutedColor.copy(alpha = 0.45f),
                start = Offset(0f, baselineY),
                end = Offset(size.width, baselineY),
                strokeWidth = 1.dp.toPx(),
            )

            // Twenty intervals give 21 ticks over a 20.5 MHz span, so ticks are 1.025 MHz apart,
            // not one round MHz. Indices 0, 5, 10, 15 and 20 are major, which puts major ticks at
            // both ends.
            val steps = 20
            for (i in 0..steps) {
                val tickX = (i.toFloat() / steps) * size.width
                val isMajor = i % 5 == 0
                // 刻度线顶端的 Y 坐标，主刻度更高
                val tickTopY = if (isMajor) size.height * 0.22f else size.height * 0.42f
                val tickColor = if (isMajor) inkColor.copy(alpha = 0.7f) else mutedColor.copy(alpha = 0.45f)
                drawLine(
                    color = tickColor,
                    start = Offset(tickX, tickTopY),
                    end = Offset(tickX, baselineY),
                    strokeWidth = (if (isMajor) 1.3.dp else 0.9.dp).toPx(),
                )
            }

            // The pointer uses the same width scale as the ticks, so 87.5 lands on the first tick
            // and 108 on the last. It is drawn after the ticks, so it paints over them.
            val pointerX = progressFrac * size.width
            drawLine(
                color = inkColor,
                start = Offset(pointerX, 0f),
                end = Offset(pointerX, size.height),
                strokeWidth = 2.6.dp.toPx(),
            )
        }
        Text("108", fontSize = 8.sp, color = mutedColor, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}

/**
 * FM 电台面板：控制键行、分类切换标签行，以及双列网格电台选择器。
 */
@Composable
fun FmRadioDeckPanel(
    stations: List<FmStation>,
    favoriteIds: Set<String>,
    currentStation: FmStation,
    playState: FmPlayState,
    onPrevStation: () -> Unit,
    onTogglePlay: () -> Unit,
    onNextStation: () -> Unit,
    onSelectStation: (FmStation) -> Unit,
    onToggleFavorite: (FmStation) -> Unit,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    // The selected tab lives only in this composable's remembered state. It starts at ALL and is
    // never reported to the caller.
    var selectedCategory by remember { mutableStateOf(FmCategory.ALL) }

    // 过滤电台分类
    val filteredStations = remember(stations, favoriteIds, selectedCategory) {
        // This `when` is used as a value, so it must cover every FmCategory entry. A new entry
        // needs a branch here and in the tab count below. FAVORITE matches on favoriteIds rather
        // than on a station's category, and every branch keeps the original station order.
        when (selectedCategory) {
            FmCategory.ALL -> stations
            FmCategory.DOMESTIC -> stations.filter { it.category == FmCategory.DOMESTIC }
            FmCategory.MUSIC -> stations.filter { it.category == FmCategory.MUSIC }
            FmCategory.CULTURE -> stations.filter { it.category == FmCategory.CULTURE }
            FmCategory.FAVORITE -> stations.filter { favoriteIds.contains(it.id) }
        }
    }

    // Buffering and walkie ducking count as playing here. In those states the main key turns green
    // with a pause icon, and the active card's name is highlighted.
    val isPlaying = playState == FmPlayState.PLAYING || playState == FmPlayState.BUFFERING || playState == FmPlayState.DUCKED_BY_WALKIE

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF13161A))
            .border(1.dp, Color(0xFF2D333C), RoundedCornerShape(12.dp))
            .padding(8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // 1. 控制键行：上一台 / 开启或暂停 / 下一台
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // 上一台
            FmControlKey(
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onPrevStation() },
                modifier = Modifier.weight(1f),
            ) {
                // The previous and next keys send the TextHandleMove haptic type, while the play
                // key sends LongPress, so they give different feedback.
                Text("⏮", fontSize = 10.sp, color = Color(0xFFA0A0A8), maxLines = 1)
            }

            // 开启电台 / 暂停
            FmControlKey(
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onTogglePlay() },
                modifier = Modifier.weight(1.3f),
                bgColor = if (isPlaying) Color(0xFF1F6E3D) else RadioColors.safetyOrangeMid,
                borderColor = if (isPlaying) Color(0xFF2E9E58) else RadioColors.safetyOrangeTop,
            ) {
                // The icon follows isPlaying, while the label below follows the exact state. This
                // lets a buffering or ducked stream show a pause icon with its own text.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = Color.White
                )
                // Any state outside these three branches falls through to the start label.
                val playBtnLabel = when (playState) {
                    FmPlayState.PLAYING -> "暂停 FM"
                    FmPlayState.BUFFERING -> "调频中..."
                    FmPlayState.DUCKED_BY_WALKIE -> "对讲避让"
                    else -> "开启 FM"
                }
                Text(
                    text = playBtnLabel,
                    fontSize = 12.sp,
                    color = Color.White, fontWeight = FontWeight.Black
                )
            }

            // 下一台
            FmControlKey(
                onClick = { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onNextStation() },
                modifier = Modifier.weight(1f),
            ) {
                Text("⏭", fontSize = 10.sp, color = Color(0xFFA0A0A8), maxLines = 1)
            }
        }

        // 2. 分类切换标签行
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs appear in the order of the enum entries. Each tab has weight 1, so they all get
            // equal width.
            FmCategory.entries.forEach { category ->
                val isSelected = category == selectedCategory
                // Counts are recomputed over the full list on every recomposition, unlike the
                // filtered list, which is remembered. Only the FAVORITE count is shown.
                val stationCount = when (category) {
                    FmCategory.ALL -> stations.size
                    FmCategory.DOMESTIC -> stations.count { it.category == FmCategory.DOMESTIC }
                    FmCategory.MUSIC -> stations.count { it.category == FmCategory.MUSIC }
                    FmCategory.CULTURE -> stations.count { it.category == FmCategory.CULTURE }
                    FmCategory.FAVORITE -> stations.count { favoriteIds.contains(it.id) }
                }
                // Clicking a tab only changes selectedCategory. That new key makes the remembered
                // filter recompute, and the grid swaps its contents.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isSelected) Color(0xFF2D353F) else Color(0xFF1A1E24))
                        .border(1.dp, if (isSelected) RadioColors.safetyOrangeMid else Color(0xFF2B313A), RoundedCornerShape(6.dp))
                        .clickable { selectedCategory = category }
                        .padding(vertical = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The favorite count is appended straight to the label with no separator, so
                    // three favorites shows the label followed by 3. A count of zero shows the
                    // bare label.
                    Text(
                        text = if (category == FmCategory.FAVORITE && stationCount > 0) "${category.label}$stationCount" else category.label,
                        fontSize = 10.sp,
                        maxLines = 1,
                        modifier = Modifier,
                        color = if (isSelected) Color.White else Color(0xFF8B95A1),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }

        // 3. 电台双列网格列表
        if (filteredStations.isEmpty()) {
            // This placeholder appears whenever the filtered list is empty, whatever tab is
            // selected; only the favorites tab points to the star. Weight 1 makes it fill the same
            // space the grid would take.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (selectedCategory == FmCategory.FAVORITE) "暂无收藏电台，点击右侧星标即可加入收藏" else "该分类暂无电台",
                    fontSize = 11.sp, color = Color(0xFF7B8591),
                )
            }
        } else {
            // Weight 1 gives the grid the height left in the Column after the key row and tab row.
            // Its lazy scrolling relies on that height being bounded.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                contentPadding = PaddingValues(bottom = 2.dp),
            ) {
                // Keys from station ids keep each card tied to its station when the filter
                // changes. Lazy grids require unique keys, so duplicate ids in the list would fail
                // at runtime.
                items(filteredStations, key = { it.id }) { station ->
                    val isActive = currentStation.id == station.id
                    // A card counts as active when its id equals the current station's id,
                    // whatever the play state is.
                    val cardColor = if (isActive) Color(0xFF2A1B0C) else Color(0xFF101012)
                    val cardBorder = if (isActive) RadioColors.safetyOrangeMid else Color(0xFF2A2A2E)
                    val textColor = if (isActive) Color.White else Color(0xFFD1D1D6)
                    val isFav = favoriteIds.contains(station.id)

                    // Clip runs before clickable, so the tap ripple stays inside the rounded card
                    // shape.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(cardColor)
                            .border(1.dp, cardBorder, RoundedCornerShape(8.dp))
                            .clickable {
                                // Tapping a card only reports the choice. The highlight moves when
                                // the caller passes in a new currentStation.
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                onSelectStation(station)
                            }
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Weight 1 lets the frequency and name column take all the width the star
                        // does not need. Long text is then cut to one line.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "调频 ${station.freqLabel}",
                                fontSize = 13.sp,
                                fontWeight = FontWeight.ExtraBold, color = textColor,
                                maxLines = 1,
                                fontFamily = FontFamily.Monospace,
                            )
                            Spacer(modifier = Modifier.height(1.dp))
                            // The name turns amber only when this card is active and isPlaying is
                            // true. Otherwise it stays grey.
                            Text(
                                text = station.name,
                                fontSize = 9.sp,
                                color = if (isActive && isPlaying) Color(0xFFCC9E48) else Color(0xFF9292A1), maxLines = 1
                            )
                        }
                        // 小巧的行级收藏切换按钮
                        Text(
                            text = if (isFav) "★" else "☆",
                            fontSize = 15.sp,
                            color = if (isFav) Color(0xFFFACC15) else Color(0xFFAAAAB0),
                            modifier = Modifier
                                .clickable {
                                    // The star has its own clickable inside the card's clickable.
                                    // A tap on the star runs only the favorite toggle, not the
                                    // station choice.
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // The star is drawn from favoriteIds, so it changes only after
                                    // the caller updates that set.
                                    onToggleFavorite(station)
                                }
                                .padding(start = 6.dp, end = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The shared transport key has a fixed height of 38 dp. Clip runs before clickable so the ripple
 * follows the rounded shape, and clickable runs before padding so the padded area is also part of
 * the tap target.
 */
@Composable
private fun FmControlKey(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    bgColor: Color = Color(0xFF262C34),
    borderColor: Color = Color(0xFF424B57),
    content: @Composable () -> Unit,
) {
    Row(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content is a plain composable lambda, not a RowScope one. Its children are still
        // laid out in a centred row, but they cannot use Row weights.
        content()
    }
}
