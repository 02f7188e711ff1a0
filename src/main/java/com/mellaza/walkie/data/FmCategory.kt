package com.mellaza.walkie.data

/** 电台分类，按声明顺序显示为标签页。 */
enum class FmCategory(val label: String) {
    ALL("全部"),
    DOMESTIC("国内"),
    MUSIC("音乐"),
    CULTURE("文化"),
    FAVORITE("收藏"),
}
