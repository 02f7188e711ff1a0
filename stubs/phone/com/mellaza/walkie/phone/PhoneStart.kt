/*
 * The start: switches the phone stand-in on against the relay stand-in on a loopback port, waits
 * until the app has registered, then renders the screen to target/phone-screen.png and prints its
 * path with the number and status shown. Run it with the README's start command; the normal test
 * run leaves it out (its name matches no test pattern).
 */
package com.mellaza.walkie.phone

import com.mellaza.walkie.data.ConnectionState
import com.mellaza.walkie.data.WalkieRepository
import com.mellaza.walkie.relay.RelayServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun start() {
        val relay = RelayServer()
        val port = relay.startAndWait()
        val phone = Phone("ws://127.0.0.1:$port/ws")
        try {
            phone.launch()
            phone.pump(15_000) { WalkieRepository.state.value.connectionState == ConnectionState.ONLINE }
            val png = phone.render(File("target/phone-screen.png").absoluteFile)
            val state = WalkieRepository.state.value
            println("Screen: $png")
            println("Number: ${state.myId}  Connection: ${state.connectionState}  Status: ${state.statusBanner}")
        } finally {
            phone.shutdown()
            relay.shutdown()
        }
    }
}
