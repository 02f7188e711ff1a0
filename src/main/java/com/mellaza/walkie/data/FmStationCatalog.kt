/*
 * Holds a fixed, in-memory catalog of 32 network FM stations. Each entry is an FmStation with an
 * id, a display frequency in MHz, a name, an FmCategory and an HLS (.m3u8) stream URL. The source
 * groups entries into category blocks: 14 DOMESTIC, 13 MUSIC and 5 CULTURE, with id prefixes cn_,
 * mu_ and cu_ matching those blocks. Callers only see the single list produced after sorting by
 * frequency. Because it is a Kotlin object, the list is built and sorted once on first access and
 * then shared as a read-only List.
 */
package com.mellaza.walkie.data

/**
 * 内置网络 FM 电台目录，按频率升序排列。
 */
object FmStationCatalog {

    /**
     * The source order only groups stations for editing. sortedWith(compareBy { it.freqMhz })
     * returns a new list in ascending frequency, so categories interleave: after 87.6, 88.0, 88.7
     * and 89.2 (all DOMESTIC) come 89.7 PlayFM (MUSIC), 90.0 CNR-3, 90.5 CRI, 91.4 and 91.5 China
     * Plus (CULTURE). The sort is stable, so entries that share a frequency keep their source
     * order, though no two current entries do. A new station can go in any block and will land in
     * frequency position. The first element is 87.6 and the last is 107.6.
     */
    val BUILT_IN_STATIONS: List<FmStation> = listOf(
        /* -------------------- 中国主流 -------------------- */
        FmStation(
            id = "cn_brtv876",
            freqMhz = 87.6f,
            name = "北京文艺广播",
            category = FmCategory.DOMESTIC,
            url = "https://brtv-radiolive.rbc.cn/alive/fm876.m3u8",
        ),
        FmStation(
            id = "cn_zj_voice",
            freqMhz = 88.0f,
            name = "浙江之声",
            category = FmCategory.DOMESTIC,
            url = "http://ali-m-l.cztv.com/channels/lantian/fm88/128k.m3u8",
        ),
        FmStation(
            id = "cn_zgzs",
            freqMhz = 88.7f,
            name = "CNR-1 中国之声",
            category = FmCategory.DOMESTIC,
            url = "https://ngcdn001.cnr.cn/live/zgzs/index.m3u8",
        ),
        FmStation(
            id = "cn_jjzs",
            freqMhz = 89.2f,
            name = "CNR-2 经济之声",
            category = FmCategory.DOMESTIC,
            url = "http://ngcdn002.cnr.cn/live/jjzs/index.m3u8",
        ),
        FmStation(
            id = "cn_cri905",
            freqMhz = 90.5f,
            name = "CRI 环球资讯",
            category = FmCategory.DOMESTIC,
            url = "https://sk.cri.cn/905.m3u8",
        ),
        FmStation(
            id = "cn_gd_news",
            freqMhz = 91.4f,
            name = "广东新闻广播",
            category = FmCategory.DOMESTIC,
            url = "https://satellitepull.cnr.cn/live/wxgdxwgb/playlist.m3u8",
        ),
        FmStation(
            id = "cn_zj_traffic",
            freqMhz = 93.0f,
            name = "浙江交通之声",
            category = FmCategory.DOMESTIC,
            url = "http://ali-m-l.cztv.com/channels/lantian/fm93/128k.m3u8",
        ),
        FmStation(
            id = "cn_js_news",
            freqMhz = 93.7f,
            name = "江苏新闻广播",
            category = FmCategory.DOMESTIC,
            url = "http://lzlive.vojs.cn/5Fo8mMX/92/live.m3u8",
        ),
        FmStation(
            id = "cn_bj_news",
            freqMhz = 94.5f,
            name = "北京新闻广播",
            category = FmCategory.DOMESTIC,
            url = "https://brtv-radiolive.rbc.cn/alive/fm945.m3u8",
        ),
        FmStation(
            id = "cn_hz_traffic",
            freqMhz = 95.4f,
            name = "杭州交通广播",
            category = FmCategory.DOMESTIC,
            url = "http://live.xmcdn.com/live/632/64.m3u8",
        ),
        FmStation(
            id = "cn_cnr15_traffic",
            freqMhz = 99.6f,
            name = "中国交通广播",
            category = FmCategory.DOMESTIC,
            url = "https://ngcdn002.cnr.cn/live/gsgljtgb/index.m3u8",
        ),
        FmStation(
            id = "cn_js_traffic",
            freqMhz = 101.1f,
            name = "江苏交通广播",
            category = FmCategory.DOMESTIC,
            url = "http://lzlive.vojs.cn/4TaHTeL/92/live.m3u8",
        ),
        FmStation(
            id = "cn_cctv13",
            freqMhz = 101.8f,
            name = "CCTV-13 新闻",
            category = FmCategory.DOMESTIC,
            url = "https://piccpndali.v.myalicdn.com/audio/cctv13_2.m3u8",
        ),
        FmStation(
            id = "cn_bj_traffic",
            freqMhz = 103.9f,
            name = "北京交通广播",
            category = FmCategory.DOMESTIC,
            url = "https://brtv-radiolive.rbc.cn/alive/fm1039.m3u8",
        ),

        /* -------------------- 华语/西方音乐 -------------------- */
        FmStation(
            id = "mu_playfm",
            freqMhz = 89.7f,
            name = "PlayFM 流行音乐",
            category = FmCategory.MUSIC,
            url = "https://lzlive.vojs.cn/jAmO6Ng/92/live.m3u8",
        ),
        FmStation(
            id = "mu_cnr3",
            freqMhz = 90.0f,
            name = "CNR-3 音乐之声",
            category = FmCategory.MUSIC,
            url = "https://ngcdn001.cnr.cn/live/yyzs/index.m3u8",
        ),
        FmStation(
            id = "mu_folk",
            freqMhz = 92.8f,
            name = "民谣·蓝调音乐台",
            category = FmCategory.MUSIC,
            url = "http://stream3.hndt.com/now/XWfN89gh/playlist.m3u8",
        ),
        FmStation(
            id = "mu_zj_music",
            freqMhz = 96.8f,
            name = "浙江音乐调频",
            category = FmCategory.MUSIC,
            url = "http://ali-m-l.cztv.com/channels/lantian/fm968/128k.m3u8",
        ),
        FmStation(
            id = "mu_bj_music",
            freqMhz = 97.4f,
            name = "北京音乐广播",
            category = FmCategory.MUSIC,
            url = "https://brtv-radiolive.rbc.cn/alive/fm974.m3u8",
        ),
        FmStation(
            id = "mu_hifi",
            freqMhz = 99.5f,
            name = "天籁之音·Hi-Fi",
            category = FmCategory.MUSIC,
            url = "http://play-radio-stream3.hndt.com/now/JxkyN5mR/chunklist.m3u8",
        ),
        FmStation(
            id = "mu_asiafm",
            freqMhz = 100.6f,
            name = "AsiaFM 亚洲音乐",
            category = FmCategory.MUSIC,
            url = "https://live.xmcdn.com/live/764/64.m3u8",
        ),
        FmStation(
            id = "mu_sh_101",
            freqMhz = 101.7f,
            name = "上海动感 101",
            category = FmCategory.MUSIC,
            url = "https://rscdn.ajmide.com/r_101/nglive_101.m3u8",
        ),
        FmStation(
            id = "mu_classical",
            freqMhz = 102.6f,
            name = "古典音乐广播",
            category = FmCategory.MUSIC,
            url = "https://stream.hrbtv.net/gdpl/playlist.m3u8",
        ),
        FmStation(
            id = "mu_asia_west",
            freqMhz = 103.3f,
            name = "AsiaFM 欧美音乐",
            category = FmCategory.MUSIC,
            url = "https://live.xmcdn.com/live/766/64.m3u8",
        ),
        FmStation(
            id = "mu_nostalgia",
            freqMhz = 105.8f,
            name = "怀旧音乐广播",
            category = FmCategory.MUSIC,
            url = "https://live.ximalaya.com/radio-first-page-app/live/2629/64.m3u8",
        ),
        FmStation(
            id = "mu_80s",
            freqMhz = 106.8f,
            name = "80后音悦台",
            category = FmCategory.MUSIC,
            url = "https://live.ximalaya.com/radio-first-page-app/live/2684/64.m3u8?transcode=ts",
        ),
        FmStation(
            id = "mu_cctv15",
            freqMhz = 107.6f,
            name = "CCTV-15 音乐台",
            category = FmCategory.MUSIC,
            url = "https://piccpndali.v.myalicdn.com/audio/cctv15_2.m3u8",
        ),

        /* -------------------- 英语文化/有声 -------------------- */
        FmStation(
            id = "cu_cri_en",
            freqMhz = 91.5f,
            name = "China Plus 英语",
            category = FmCategory.CULTURE,
            url = "https://sk.cri.cn/am846.m3u8",
        ),
        FmStation(
            id = "cu_cgtn_en",
            freqMhz = 92.3f,
            name = "CGTN 英语广播",
            category = FmCategory.CULTURE,
            url = "https://english-livetx.cgtn.com/hls/yypdyyctzb_sd.m3u8",
        ),
        FmStation(
            id = "cu_history",
            freqMhz = 96.0f,
            name = "历史档案·故事台",
            category = FmCategory.CULTURE,
            url = "https://rscdn.ajmide.com/r_3179/nglive_3179.m3u8",
        ),
        FmStation(
            id = "cu_classic_read",
            freqMhz = 98.2f,
            name = "主播读经典·有声",
            category = FmCategory.CULTURE,
            url = "https://rscdn.ajmide.com/r_3169/nglive_3169.m3u8",
        ),
        FmStation(
            id = "cu_803",
            freqMhz = 104.7f,
            name = "刑警803 广播剧",
            category = FmCategory.CULTURE,
            url = "https://rscdn.ajmide.com/r_3827/ng3827.m3u8",
        ),
    ).sortedWith(compareBy { it.freqMhz })
}
