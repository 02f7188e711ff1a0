package com.mellaza.walkie.data

/** 发射模式。 */
enum class TalkMode(val label: String) {
    /** 单呼模式（6 位号码）。 */
    DIRECT("单呼·6位"),

    /** 频道模式（4 位频道号）。 */
    CHANNEL("频道·4位"),

    /** 电台模式：收听网络 FM 电台。 */
    FM("FM电台"),
    ;

    companion object {
        /**
         * Null, unknown names or label text such as "FM电台" return DIRECT.
         */
        fun fromName(name: String?): TalkMode =
            entries.firstOrNull { it.name == name } ?: DIRECT
    }
}
