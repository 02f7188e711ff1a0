package com.mellaza.walkie.ui

import androidx.compose.ui.graphics.Color

/**
 * 电台风格调色板。
 */
object RadioColors {
    // ── 机身材质色 ──
    val chassisDark         = Color(0xFF14171A)
    /**
     * Values are 0xAARRGGBB; every entry uses alpha FF, so all are fully opaque.
     */
    val chassisBody         = Color(0xFF1E2227)
    val chassisBodyLight    = Color(0xFF2A2F36)
    val bezelRecess         = Color(0xFF0E1013)
    val metalTrim           = Color(0xFF3E454F)
    val screwMetal          = Color(0xFF525A66)

    // ── LCD 显示屏 — 绿光 ──
    val lcdGreenBg          = Color(0xFFA7BE7A)
    /**
     * Each channel is 0x10 above lcdGreenBg: A7→B7, BE→CE, 7A→8A.
     */
    val lcdGreenBgActive    = Color(0xFFB7CE8A)
    val lcdGreenInk         = Color(0xFF172413)
    val lcdGreenInkMuted    = Color(0xFF425437)
    // ── LCD 显示屏 — 琥珀 ──
    val lcdAmberBg          = Color(0xFFE3A94D)
    /**
     * Each channel is 0x10 to 0x11 brighter than lcdAmberBg.
     */
    val lcdAmberBgActive    = Color(0xFFF3BA5E)
    val lcdAmberInk         = Color(0xFF281906)
    val lcdAmberInkMuted    = Color(0xFF6B4817)
    // ── LCD 显示屏 — 关闭 ──
    val lcdOffBg            = Color(0xFF39403A)
    val lcdOffInk           = Color(0xFF232824)

    // ── 功能橙键 ──
    val safetyOrangeTop     = Color(0xFFFF6D3A)
    /**
     * Top, Mid and Bottom get darker in that order.
     */
    val safetyOrangeMid     = Color(0xFFFF521B)
    val safetyOrangeBottom  = Color(0xFFC63208)
    // ── LED ──
    val ledTxRed            = Color(0xFFFF2E2E)   // 发射红
    val ledRxGreen          = Color(0xFF1CE86B)   // 接收绿
    val ledAmber            = Color(0xFFFFB800)
    val ledOff              = Color(0xFF2A2E33)

    // ── 数字键盘 ──
    val keyTop              = Color(0xFF323840)
    val keyBottom           = Color(0xFF21262C)
    /**
     * Darker than both keyTop and keyBottom.
     */
    val keyPressed          = Color(0xFF181C21)
    val keyText             = Color(0xFFE8ECEF)
    val keySubText          = Color(0xFF939DA8)
}
