package com.mellaza.walkie.ui

/** 视图模式：数字键盘 / 记忆库 */
enum class DeckViewMode { KEYPAD, MEMORY_BANK }
