package com.mellaza.walkie

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.data.WalkieUiState
import com.mellaza.walkie.net.RawWebSocketClient
import com.mellaza.walkie.phone.Phone
import com.mellaza.walkie.relay.RelayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the app as the program joins it: the relay stand-in on a loopback port, the phone stand-in
 * with MainActivity, its Compose screen and WalkieService, and other radios on the same relay.
 */
@RunWith(RobolectricTestRunner::class)
abstract class WalkieTestBase {
    lateinit var relay: RelayServer
    lateinit var phone: Phone
    var port = 0
    val url get() = "ws://127.0.0.1:$port/ws"
    val state: WalkieUiState get() = WalkieRepository.state.value
    private val radios = mutableListOf<Radio>()

    @Before
    fun startRelayAndPhone() {
        relay = RelayServer()
        port = relay.startAndWait()
        phone = Phone(url)
    }

    @After
    fun stopAll() {
        phone.shutdown()
        radios.forEach { it.client.close(1000, "test over") }
        relay.shutdown()
    }

    /** Settings stored before launch, as a previous run of the app left them. */
    fun storeSettings(vararg values: Pair<String, Any>) {
        val editor = phone.app.getSharedPreferences("mellaza_walkie_prefs", 0).edit()
        values.forEach { (key, value) ->
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                else -> editor.putString(key, value.toString())
            }
        }
        editor.commit()
    }

    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) =
        assertTrue("timed out waiting for $what; state: ${state.copy(fmStations = emptyList())}", phone.pump(timeoutMs, done))

    /** Launches MainActivity and waits until the service has registered. */
    fun launchOnline() {
        phone.launch()
        waitFor("registration") { state.connectionState == ConnectionState.ONLINE }
    }

    @OptIn(ExperimentalTestApi::class)
    fun ComposeUiTest.showScreen() = setContent { checkNotNull(phone.activity.composeContent)() }

    /** Another radio on the relay, registered under [id]. */
    fun radio(id: String): Radio = Radio(url, id).also { radios += it; it.await("registered") }

    /** The next message of [type] that [this] radio receives; earlier ones of other types stay queued. */
    fun Radio.await(type: String): JSONObject {
        var found: JSONObject? = null
        waitFor("$id to receive $type") { found = take(type); found != null }
        return found!!
    }

    inner class Radio(url: String, val id: String) : RawWebSocketClient.Listener {
        private val messages = mutableListOf<JSONObject>()
        val frames = java.util.concurrent.LinkedBlockingQueue<ByteArray>()
        val client = RawWebSocketClient(url, this)

        init {
            client.connect()
            waitFor("$id to connect") { client.isConnected }
            send("register", "id" to id, "token" to "radio-$id", "mode" to "on")
        }

        fun send(type: String, vararg fields: Pair<String, Any>) =
            client.sendText(JSONObject().put("type", type).apply { fields.forEach { put(it.first, it.second) } }.toString())

        fun take(type: String): JSONObject? = synchronized(messages) {
            messages.firstOrNull { it.optString("type") == type }?.also { messages.remove(it) }
        }

        override fun onOpen() {}
        override fun onTextMessage(text: String) = synchronized(messages) { messages += JSONObject(text); Unit }
        override fun onBinaryMessage(bytes: ByteArray) { frames.add(bytes) }
        override fun onClosed(reason: String) {}
        override fun onFailure(error: Throwable) {}
    }
}
