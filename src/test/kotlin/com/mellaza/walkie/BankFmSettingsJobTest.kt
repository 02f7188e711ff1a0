/*
 * Drives the app's Compose screen under Robolectric to check the memory bank of saved numbers and
 * channels, the FM radio player and the settings dialog. Each UI test seeds stored preferences and
 * may start peer radios. It then launches the app and presses on-screen text. Finally it waits for
 * the app's state or its stored preferences to change. The local click helper pumps the phone
 * after each press, so the service has acted before the next check. Robolectric's media player and
 * audio track shadows let tests fire prepare and error callbacks and count audio buffers.
 */
package com.mellaza.walkie

import android.provider.Settings
import androidx.compose.ui.test.*
import com.mellaza.walkie.audio.FmPlayState
import com.mellaza.walkie.audio.WalkieAudioEngine
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.FmCategory
import com.mellaza.walkie.data.FmStationCatalog
import com.mellaza.walkie.data.PeerStatus
import com.mellaza.walkie.data.TalkMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer

/** Jobs 10 (memory bank), 13 (FM radio) and 14 (settings dialog). */
@OptIn(ExperimentalTestApi::class)
class BankFmSettingsJobTest : WalkieTestBase() {
    /**
     * The built-in catalogue gives the expected frequency labels and wrap-around targets, and it
     * is itself checked by the catalogue test.
     */
    private val stations = FmStationCatalog.BUILT_IN_STATIONS
    /**
     * Reads the raw value from the prefs file, or null when the key is absent; the power-off FM
     * test relies on that null.
     */
    private fun stored(key: String) = phone.app.getSharedPreferences("mellaza_walkie_prefs", 0).all[key]
    /** Clicks like a user and lets the phone hand the intents it starts to the service. */
    private fun ComposeUiTest.click(text: String) { onNodeWithText(text).performClick(); phone.pump() }
    private fun ComposeUiTest.shows(text: String) = onNodeWithText(text).assertExists()
    private fun ComposeUiTest.hides(text: String) = onNodeWithText(text).assertDoesNotExist()

    @Test
    fun memoryBankSavesRenamesFiltersAndDials() = runComposeUiTest {
        // Seeds one stored number and one stored channel, 4321, marked with isChannel, alongside
        // the current target 222222 that the test will save.
        storeSettings("my_id" to "111111", "target_id" to "222222", "contacts_json" to
            """[{"id":"333333","name":"Bob","lastTalkedAt":2},{"id":"4321","name":"Club","lastTalkedAt":1,"isChannel":true}]""")
        radio("222222")
        // The peer joins 4321 before the app does, so the app's presence data should later show
        // one member in that channel.
        radio("444444").apply { send("channel_join", "channel" to "4321"); await("channel_state") }
        launchOnline()
        showScreen()
        click("存号")
        shows("存入记忆库")
        onNodeWithText("名称（可留空）").performTextInput("Alice")
        click("保存")
        waitFor("the number to be saved") { state.contacts.any { it.id == "222222" && it.name == "Alice" } }
        assertTrue((stored("contacts_json") as String).contains("Alice"))
        shows("编辑存储")
        click("关闭")
        // The count 3 covers Bob, the Club channel and the newly saved Alice.
        click("存号/存台(3)")
        // 222222 has a radio registered with the relay and 333333 has none, which gives the online
        // and offline labels checked next.
        waitFor("presence") { state.peerStatuses["222222"] == PeerStatus.ONLINE && state.channelCounts["4321"] == 1 }
        shows("222222 · 在线"); shows("333333 · 离线"); shows("频道 Club · 🔒1人")
        click("已存台(1)")
        hides("Alice"); shows("Club")
        click("已存号(2)")
        hides("Club")
        // A long press on a saved entry reopens the edit dialog with its name, which is then
        // replaced.
        onNodeWithText("Alice").performTouchInput { longClick() }
        onNodeWithText("名称（可留空）").performTextReplacement("Ann")
        click("保存")
        waitFor("the rename") { state.contacts.any { it.id == "222222" && it.name == "Ann" } }
        click("删除")
        waitFor("the delete") { state.contacts.none { it.id == "222222" } }
        hides("编辑存储"); hides("Ann")
        // Tapping a stored number dials it, and the LCD groups the six digits three and three.
        click("Bob")
        assertEquals("333333", state.targetId)
        shows("333 333")
        // The channel entry is only listed under the all tab, because the numbers tab hides Club.
        click("全部(2)")
        click("Club")
        waitFor("the stored channel to be joined") { state.joinedChannel == "4321" }
        assertEquals(TalkMode.CHANNEL, state.talkMode)
        shows("CH 4321")
    }

    @Test
    fun onlyACompleteNumberOtherThanMineOrAFullChannelCanBeSaved() = runComposeUiTest {
        // The target equals my own number and the channel has only three digits, so neither can be
        // saved yet.
        storeSettings("my_id" to "111111", "target_id" to "111111", "channel_id" to "432")
        launchOnline()
        showScreen()
        hides("存号")
        click("存号/存台")
        hides("存当前号"); shows("电台存储库为空")
        click("返回键盘")
        // Backspace leaves five digits, "11111", which is incomplete, so the save key stays
        // hidden.
        click("退格")
        hides("存号")
        // Typing 2 gives "111112", a complete number that differs from mine, so the save key
        // appears.
        click("2")
        shows("存号")
        click("频道·4位")
        hides("存台")
        // Adding 1 completes "4321", and only a full four-digit channel can be saved.
        click("1")
        shows("存台")
        click("存号/存台")
        shows("存当前台")
        click("已存台(0)")
        shows("暂无已存储的多人频道")
    }

    @Test
    fun fmPlaysStepsWithWrapAroundKeepsFavouritesAndDucksUnderACall() = runComposeUiTest {
        storeSettings("my_id" to "111111")
        val caller = radio("222222")
        launchOnline()
        showScreen()
        click("FM电台")
        shows("FM ${stations.first().freqLabel}")
        click("调频 ${stations[1].freqLabel}")
        waitFor("FM to play") { state.fmPlayState == FmPlayState.PLAYING }
        shows("▶ 播放中"); shows("暂停 FM")
        click("暂停 FM")
        shows("⏸ 已暂停"); shows("开启 FM")
        // Starting from stations[1], the first ⏮ reaches the first station and the second wraps to
        // the last; stepping also resumes the paused player.
        click("⏮"); click("⏮")
        waitFor("the last station") { state.fmCurrentStation == stations.last() && state.fmPlayState == FmPlayState.PLAYING }
        shows("FM ${stations.last().freqLabel}")
        assertEquals(stations.last().id, stored("fm_last_station_id"))
        // ⏭ from the last station wraps back to the first.
        click("⏭")
        waitFor("the first station") { state.fmCurrentStation == stations.first() }
        onAllNodesWithText("☆")[0].performClick()
        click("收藏1")
        // The favourites tab lists exactly one tuning row, the station starred just before.
        onAllNodesWithText("调频", substring = true).assertCountEquals(1)
        shows("调频 ${stations.first().freqLabel}")
        click("音乐")
        // Under the music tab the first station is hidden and the first row is the first catalogue
        // station in that category.
        hides("调频 ${stations.first().freqLabel}")
        onAllNodesWithText("调频", substring = true)[0].assertTextContains(stations.first { it.category == FmCategory.MUSIC }.freqLabel, substring = true)
        assertEquals(setOf(stations.first().id), state.fmFavoriteIds)
        waitFor("FM to play") { state.fmPlayState == FmPlayState.PLAYING }
        // An incoming talk turn addressed to this number ducks FM until ptt_stop.
        caller.send("ptt_start", "to" to "111111")
        waitFor("FM to duck under the call") { state.fmPlayState == FmPlayState.DUCKED_BY_WALKIE }
        shows("⚡ 对讲暂避")
        caller.send("ptt_stop", "to" to "111111")
        waitFor("FM to come back") { state.fmPlayState == FmPlayState.PLAYING }
        shows("▶ 播放中")
    }

    @Test
    fun aStationStillPreparingWhenACallEndsShowsBufferingUntilItPlays() = runComposeUiTest {
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the most recently created player so the test can fire its callbacks
        // by hand.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, -1) }   // a slow stream
        storeSettings("my_id" to "111111", "talk_mode" to "FM")
        val caller = radio("222222")
        launchOnline()
        showScreen()
        click("开启 FM")
        caller.send("ptt_start", "to" to "111111")
        waitFor("FM to duck under the call") { state.fmPlayState == FmPlayState.DUCKED_BY_WALKIE }
        caller.send("ptt_stop", "to" to "111111")
        waitFor("the call to end") { state.fmPlayState != FmPlayState.DUCKED_BY_WALKIE }
        // Once the call ends, the player has not finished preparing, so the state goes back to
        // buffering rather than playing.
        assertEquals(FmPlayState.BUFFERING, state.fmPlayState)
        shows("◌ 缓冲中")
        player!!.invokePreparedListener()
        waitFor("FM to play") { state.fmPlayState == FmPlayState.PLAYING }
    }

    @Test
    fun fmIsRefusedWhilePowerIsOff() = runComposeUiTest {
        storeSettings("power_mode" to "OFF", "talk_mode" to "FM")
        phone.launch()
        showScreen()
        click("调频 ${stations[1].freqLabel}")
        waitFor("the refusal") { state.statusBanner == "对讲机已关机，请先打开顶部开关" }
        click("⏭"); click("开启 FM")
        // Waits a fixed 300 ms with a never-true condition, so any queued work can run before
        // checking that nothing changed.
        phone.pump(300) { false }
        assertEquals(stations.first(), state.fmCurrentStation)
        assertEquals(FmPlayState.STOPPED, state.fmPlayState)
        assertEquals(null, stored("fm_last_station_id"))
    }

    @Test
    fun aBrokenFmStreamShowsItsErrorAndPlayRetriesIt() = runComposeUiTest {
        var player: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        storeSettings("talk_mode" to "FM")
        launchOnline()
        showScreen()
        click("开启 FM")
        waitFor("FM to play") { state.fmPlayState == FmPlayState.PLAYING }
        // Error 1 with extra -1004 are the platform's MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO
        // codes.
        player!!.invokeErrorListener(1, -1004)
        shows("✕ 信号弱"); shows("当前电台信号不稳定，请切台重试"); shows("开启 FM")
        click("开启 FM")
        waitFor("FM to play again") { state.fmPlayState == FmPlayState.PLAYING }
    }

    @Test
    fun fmCatalogueIsSortedByFrequencyAndEveryStationHasATab() {
        assertEquals(stations.sortedBy { it.freqMhz }, stations)
        assertEquals(stations.size, stations.map { it.id }.toSet().size)
        // Each station must belong to a real category, not to the ALL or FAVORITE tabs.
        assertTrue(stations.all { it.name.isNotBlank() && it.category in FmCategory.entries - FmCategory.ALL - FmCategory.FAVORITE })
    }

    @Test
    fun settingsAreStoredAndApplied() = runComposeUiTest {
        val clicks = java.util.concurrent.atomic.AtomicInteger()
        // Writes of exactly 256 bytes are counted as key clicks.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> if (data.size == 256) clicks.incrementAndGet() }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            launchOnline()
            showScreen()
            onNodeWithContentDescription("设置").performClick()
            shows("连接：在线")
            click("按键音效"); click("对讲变声滤波"); click("硬派琥珀")
            phone.pump()
            assertEquals(false, stored("sfx_enabled")); assertEquals(false, stored("voice_filter"))
            assertEquals("AMBER_GLOW", stored("lcd_theme"))
            // Reads the service's private audioEngine field by reflection, to check that the
            // settings reached the engine and not only the prefs.
            val engine = phone.service!!.javaClass.getDeclaredField("audioEngine").apply { isAccessible = true }.get(phone.service) as WalkieAudioEngine
            assertFalse(engine.isVoiceFilterEnabled || engine.isSfxEnabled)
            click("申请豁免")
            val started = shadowOf(phone.activity).nextStartedActivity
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
            assertEquals("package:com.mellaza.walkie", started.dataString)
            click("修改号码")
            shows("修改本机号码")
            // Two close buttons are on screen: index 1 closes the number dialog on top, then index
            // 0 closes settings.
            onAllNodesWithText("关闭").apply { get(1).performClick(); get(0).performClick() }
            // This press happens while sound effects are off, so it must write no click.
            click("C")
            onNodeWithContentDescription("设置").performClick()
            click("按键音效")
            click("关闭")
            click("C")
            waitFor("the key click") { clicks.get() > 0 }
            // Waits another 200 ms, so a late write from the silent press would still be counted.
            phone.pump(200) { false }
            assertEquals(1, clicks.get())   // the click made while sound effects were off stayed silent
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun settingsReconnectAPoweredOffRadioAndAskForPermissionsAgain() = runComposeUiTest {
        storeSettings("power_mode" to "OFF")
        // Permissions are refused at launch so the dialog shows the ungranted state, then granted
        // before the request button is pressed.
        phone.grantPermissions = false
        phone.launch()
        showScreen()
        onNodeWithContentDescription("设置").performClick()
        shows("连接：离线"); shows("麦克风权限：未授权")
        phone.grantPermissions = true
        click("申请权限")
        phone.pump()
        shows("麦克风权限：已授权")
        click("重连")
        waitFor("registration") { state.connectionState == ConnectionState.ONLINE }
        shows("连接：在线")
        // After reconnecting, this phone's number is the only one online at the relay.
        assertEquals(setOf(state.myId), relay.onlineIds())
    }
}
