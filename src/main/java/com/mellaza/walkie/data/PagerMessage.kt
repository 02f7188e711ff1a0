/*
 * Stores one pager message exchanged with peerId, with its direction, read flag, timestamp and
 * optional channel.
 */
package com.mellaza.walkie.data

data class PagerMessage(
    val id: String,
    val peerId: String,
    val text: String,
    val timestamp: Long,
    val isIncoming: Boolean,
    val isRead: Boolean,
    /** 该条寻呼所属的频道号码，可为 null。 */
    val channelId: String? = null,
)
