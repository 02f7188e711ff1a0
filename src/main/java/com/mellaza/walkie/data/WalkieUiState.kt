/*
 * Holds a single immutable snapshot of the walkie-talkie screen's state, covering identity, talk
 * target, connection and talk status, settings, contacts, pager messages and FM radio playback,
 * with defaults that describe the state before anything is loaded or connected.
 */
package com.mellaza.walkie.data

import com.mellaza.walkie.audio.FmPlayState

/**
 * Every property has a default, so WalkieUiState() is the starting state. Changes are made with
 * copy(), and equality compares every field. fmCurrentStation defaults to the first entry of
 * BUILT_IN_STATIONS, so constructing the default throws if that list is empty.
 */
data class WalkieUiState(
    val myId: String = "------",
    val talkMode: TalkMode = TalkMode.DIRECT,
    val lastWalkieMode: TalkMode = TalkMode.DIRECT,
    val targetId: String = "",
    val channelId: String = "",
    val joinedChannel: String? = null,
    val channelMemberCount: Int = 0,
    val powerMode: PowerMode = PowerMode.ON,
    val connectionState: ConnectionState = ConnectionState.OFFLINE,
    val talkState: TalkState = TalkState.IDLE,
    val activePeerId: String? = null,
    val activeChannelId: String? = null,
    val lastCallerId: String? = null,
    val onlineCount: Int = 0,
    val audioLevel: Float = 0f,
    val talkSeconds: Int = 0,
    val statusBanner: String = "准备就绪 · 输入6位号按住即讲",
    val serverUrl: String = "wss://walkie.example/ws",
    val accessKey: String = "",
    val sfxEnabled: Boolean = true,
    val voiceFilterEnabled: Boolean = true,
    val lcdTheme: LcdTheme = LcdTheme.RETRO_GREEN,
    val contacts: List<ContactEntry> = emptyList(),
    val peerStatuses: Map<String, PeerStatus> = emptyMap(),
    val channelCounts: Map<String, Int> = emptyMap(),
    val pagerMessages: List<PagerMessage> = emptyList(),
    val unreadPagerCount: Int = 0,
    val fmStations: List<FmStation> = FmStationCatalog.BUILT_IN_STATIONS,
    val fmFavoriteIds: Set<String> = emptySet(),
    val fmCurrentStation: FmStation = FmStationCatalog.BUILT_IN_STATIONS.first(),
    val fmPlayState: FmPlayState = FmPlayState.STOPPED,
    val fmStatusText: String? = null,
    val idChangeFeedback: IdChangeFeedback = IdChangeFeedback.Idle,
    val lastError: String? = null
)
