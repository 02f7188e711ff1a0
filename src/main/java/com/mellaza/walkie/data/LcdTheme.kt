/*
 * Selects the LCD colour theme. fromName matches stored enum names exactly and falls back to
 * RETRO_GREEN for null or unknown names.
 */
package com.mellaza.walkie.data

/** LCD 文字与配色主题。 */
enum class LcdTheme(val label: String) {
    /** 复古军绿。 */
    RETRO_GREEN("复古军绿"),

    /** 硬派琥珀。 */
    AMBER_GLOW("硬派琥珀"),
    ;

    companion object {
        fun fromName(name: String?): LcdTheme =
            entries.firstOrNull { it.name == name } ?: RETRO_GREEN
    }
}
