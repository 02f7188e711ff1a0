package com.mellaza.walkie.data

/**
 * 记忆库条目：6 位号码或 4 位频道。An entry is identified by the pair (id, isChannel).
 */
data class ContactEntry(
    val id: String,
    val name: String = "",
    val lastTalkedAt: Long = 0L,
    val isChannel: Boolean = false,
)
