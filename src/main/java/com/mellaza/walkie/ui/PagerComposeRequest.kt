package com.mellaza.walkie.ui

/**
 * 寻呼编写请求的目标：频道或联系人。
 */
data class PagerComposeRequest(
    val targetId: String,
    val isChannel: Boolean
)
