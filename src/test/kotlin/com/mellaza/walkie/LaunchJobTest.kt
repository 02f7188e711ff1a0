/*
 * Checks what launching the app does against a live relay. Settings are written to shared
 * preferences before launch. After MainActivity starts, each test reads the permission request,
 * the IDs the relay has online, the Compose screen and the repository state. The second case
 * stores power mode OFF and checks that nothing starts or registers.
 */
package com.mellaza.walkie

import android.Manifest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.PowerMode
import com.mellaza.walkie.data.TalkMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 1: launch restores the settings, asks for permissions, starts the service and registers. */
@OptIn(ExperimentalTestApi::class)
class LaunchJobTest : WalkieTestBase() {

    @Test
    fun launchRegistersAndShowsTheNumber() = runComposeUiTest {
        // Every value is stored as a string before launch, so the app has to read them while
        // starting; "my_id" decides the ID the relay sees.
        storeSettings("my_id" to "246810", "talk_mode" to "CHANNEL", "channel_id" to "4321", "lcd_theme" to "AMBER_GLOW")
        launchOnline()
        val asked = shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)))
        assertEquals("246810", relay.onlineIds().single())
        showScreen()
        // The six-digit number is shown in two groups of three, so "246810" appears as "246 810".
        onNodeWithText("246 810").assertExists()
        onNodeWithText("ONLINE", substring = true).assertExists()
        assertEquals(TalkMode.CHANNEL, state.talkMode)
        // The channel join can finish after registration, so this waits instead of asserting at
        // once.
        waitFor("the stored channel to be joined") { state.joinedChannel == "4321" }
    }

    @Test
    fun powerOffAtLaunchStartsNoService() {
        storeSettings("power_mode" to PowerMode.OFF.name)
        phone.launch()
        // The condition is never true, so the main loop runs for the full second, which gives a
        // service time to start.
        phone.pump(1_000) { false }
        assertNull(phone.service)
        assertEquals(ConnectionState.OFFLINE, state.connectionState)
        assertTrue(relay.onlineIds().isEmpty())
    }
}
