/*
 * Filter choices for the memory bank, each carrying its display label.
 */
package com.mellaza.walkie.ui

/** 记忆库过滤标签 */
enum class MemoryFilter(val label: String) {
    ALL("全部"),
    CHANNELS("已存台"),
    CONTACTS("已存号")
}
