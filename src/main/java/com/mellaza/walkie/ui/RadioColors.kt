package com.mellaza.walkie.ui

import androidx.compose.ui.graphics.Color

/**
 * 电台风格调色板。
 */
object RadioColors {
    // ── 机身材质色 ──
    val ChassisDark         = Color(0xFF14171A)
    /**
     * Values are 0xAARRGGBB; every entry uses alpha FF, so all are fully opaque.
     */
    val ChassisBody         = Color(0xFF1E2227)
    val ChassisBodyLight    = Color(0xFF2A2F36)
    val BezelRecess         = Color(0xFF0E1013)
    val MetalTrim           = Color(0xFF3E454F)
    val ScrewMetal          = Color(0xFF525A66)

    // ── LCD 显示屏 — 绿光 ──
    val LcdGreenBg          = Color(0xFFA7BE7A)
    /**
     * Each channel is 0x10 above LcdGreenBg: A7→B7, BE→CE, 7A→8A.
     */
    val LcdGreenBgActive    = Color(0xFFB7CE8A)
    val LcdGreenInk         = Color(0xFF172413)
    val LcdGreenInkMuted    = Color(0xFF425437)
    // ── LCD 显示屏 — 琥珀 ──
    val LcdAmberBg          = Color(0xFFE3A94D)
    /**
     * Each channel is 0x10 to 0x11 brighter than LcdAmberBg.
     */
    val LcdAmberBgActive    = Color(0xFFF3BA5E)
    val LcdAmberInk         = Color(0xFF281906)
    val LcdAmberInkMuted    = Color(0xFF6B4817)
    // ── LCD 显示屏 — 关闭 ──
    val LcdOffBg            = Color(0xFF39403A)
    val LcdOffInk           = Color(0xFF232824)

    // ── 功能橙键 ──
    val SafetyOrangeTop     = Color(0xFFFF6D3A)
    /**
     * Top, Mid and Bottom get darker in that order.
     */
    val SafetyOrangeMid     = Color(0xFFFF521B)
    val SafetyOrangeBottom  = Color(0xFFC63208)
    // ── LED ──
    val LedTxRed            = Color(0xFFFF2E2E)   // 发射红
    val LedRxGreen          = Color(0xFF1CE86B)   // 接收绿
    val LedAmber            = Color(0xFFFFB800)
    val LedOff              = Color(0xFF2A2E33)

    // ── 数字键盘 ──
    val KeyTop              = Color(0xFF323840)
    val KeyBottom           = Color(0xFF21262C)
    /**
     * Darker than both KeyTop and KeyBottom.
     */
    val KeyPressed          = Color(0xFF181C21)
    val KeyText             = Color(0xFFE8ECEF)
    val KeySubText          = Color(0xFF939DA8)
}
