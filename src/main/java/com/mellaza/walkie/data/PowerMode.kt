package com.mellaza.walkie.data

/**
 * 开机模式。
 * - [ON] 待机；
 * - [MUTE] 静音；
 * - [OFF] 关机。
 */
enum class PowerMode(val wireValue: String, val label: String) {
    ON("on", "待机"),
    MUTE("mute", "静音"),
    OFF("off", "关机"),
    ;

    companion object {
        /**
         * Matches enum names, not wireValue: "mute" returns ON, not MUTE.
         */
        fun fromName(name: String?): PowerMode =
            entries.firstOrNull { it.name == name } ?: ON
    }
}
