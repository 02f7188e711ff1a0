/*
 * Defines peer presence states with display labels. fromWire matches exactly and case-sensitively,
 * so "Online" or null yields UNKNOWN.
 */
package com.mellaza.walkie.data

/** 联系人状态；[fromWire] 将线上传输的状态字符串映射为枚举，无法识别时为 [UNKNOWN]。 */
enum class PeerStatus(val label: String) {
    UNKNOWN("未知"),
    ONLINE("在线"),
    MUTED("静音"),
    BUSY("通话中"),
    OFFLINE("离线");

    companion object {
        fun fromWire(value: String?): PeerStatus = when (value) {
            "online" -> ONLINE
            "muted" -> MUTED
            "busy" -> BUSY
            "offline" -> OFFLINE
            else -> UNKNOWN
        }
    }
}
