package com.mellaza.walkie.data

/** 与中继服务器的连接状态。 */
enum class ConnectionState {
    OFFLINE,    // 离线
    CONNECTING, // 连接中
    ONLINE,     // 已注册在线
    ERROR,      // 连接出错
}
