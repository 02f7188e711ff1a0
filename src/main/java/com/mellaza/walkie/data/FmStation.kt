package com.mellaza.walkie.data

import java.util.Locale

/** 网络 FM 电台。 */
data class FmStation(
    val id: String,
    val freqMhz: Float,
    val name: String,
    val category: FmCategory,
    val url: String,
) {
    /** 频率文字，例如 "87.6"。 */
    val freqLabel: String
        get() = String.format(Locale.US, "%.1f", freqMhz)
}
