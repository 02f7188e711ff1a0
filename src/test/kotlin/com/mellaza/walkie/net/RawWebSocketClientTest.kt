/*
 * Drives RawWebSocketClient against a Java-WebSocket server bound to an ephemeral loopback port.
 * Text commands make the server fragment, ping, close or drop; anything else is echoed. Latches
 * and queues turn the server and client callbacks, which run on other threads, into values the
 * test thread waits on with timeouts. JUnit creates a fresh instance for each test, so every test
 * starts with new latches and queues. startServer must finish before open connects and waits for
 * the client's onOpen.
 */
package com.mellaza.walkie.net

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.java_websocket.WebSocket
import org.java_websocket.enums.Opcode
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** RawWebSocketClient against a Java-WebSocket echo server on loopback. */
class RawWebSocketClientTest {

    /**
     * Counted down by onStart; startServer waits up to 2 s for it.
     */
    private val started = CountDownLatch(1)
    /**
     * Counted down when the server receives the client's pong to its ping.
     */
    private val pongs = CountDownLatch(1)
    /**
     * The path and query of each handshake, in connection order.
     */
    private val resources = LinkedBlockingQueue<String>()
    /**
     * Each close the server sees, as "code reason".
     */
    private val serverCloses = LinkedBlockingQueue<String>()

    // Echoes text and binary; a few text commands make it fragment, ping, close or drop the link.
    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            resources.add(handshake.resourceDescriptor)
        }
        override fun onMessage(conn: WebSocket, message: String) {
            // "fragments" sends three TEXT fragments, and only the third (i == 2) sets FIN, so the
            // client must join them into "fragmented".
            when (message) {
                "fragments" -> listOf("frag", "men", "ted").forEachIndexed { i, part ->
                    conn.sendFragmentedFrame(Opcode.TEXT, ByteBuffer.wrap(part.toByteArray()), i == 2)
                }
                "ping" -> conn.sendPing()
                "close" -> conn.close(1001, "bye")
                "drop" -> conn.closeConnection(1006, "drop")
                else -> conn.send(message)
            }
        }
        // Binary frames are echoed back unchanged.
        override fun onMessage(conn: WebSocket, message: ByteBuffer) = conn.send(message)
        override fun onWebsocketPong(conn: WebSocket, f: Framedata) = pongs.countDown()
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            serverCloses.add("$code $reason")
        }
        // Server errors are ignored; the client's listener is where failures are checked.
        override fun onError(conn: WebSocket?, ex: Exception) {}
    }

    /**
     * messages holds a String for text and a ByteArray for binary, so tests cast by type; ends
     * tags each link end as closed or failure, so one queue shows both the kind and the count.
     */
    private class Recorder : RawWebSocketClient.Listener {
        val opened = CountDownLatch(1)
        val messages = LinkedBlockingQueue<Any>()
        val ends = LinkedBlockingQueue<String>()
        override fun onOpen() = opened.countDown()
        override fun onTextMessage(text: String) { messages.add(text) }
        override fun onBinaryMessage(bytes: ByteArray) { messages.add(bytes) }
        override fun onClosed(reason: String) { ends.add("closed:$reason") }
        override fun onFailure(error: Throwable) { ends.add("failure:$error") }
    }

    @Before
    fun startServer() {
        // Allows rebinding right after the previous test's server stops.
        server.isReuseAddr = true
        server.start()
        assertTrue(started.await(2, SECONDS))
    }

    @After
    fun stopServer() = server.stop(500)

    /**
     * The URL uses the port bound at start and keeps the given path and query; the helper returns
     * only after onOpen fired within 2 s and isConnected is true.
     */
    private fun open(recorder: Recorder, path: String = "/"): RawWebSocketClient {
        val client = RawWebSocketClient("ws://127.0.0.1:${server.port}$path", recorder)
        client.connect()
        assertTrue(recorder.opened.await(2, SECONDS))
        assertTrue(client.isConnected)
        return client
    }

    @Test
    fun textAndBinaryRoundTrip() {
        val r = Recorder()
        val client = open(r, "/relay?id=123456")
        // The handshake's resource descriptor arrives with the path and query unchanged.
        assertEquals("/relay?id=123456", resources.poll(1, SECONDS))

        client.sendText("""{"type":"register","id":"123456"}""")
        assertEquals("""{"type":"register","id":"123456"}""", r.messages.poll(2, SECONDS))
        // Bytes cycle through 0..255 via toByte, so reordered or lost bytes fail the array
        // comparison.
        val big = ByteArray(70_000) { it.toByte() } // 64-bit length on the wire
        client.sendBinary(big)
        assertArrayEquals(big, r.messages.poll(2, SECONDS) as ByteArray)

        // Frames from several threads at once arrive whole.
        (1..4).map { n -> thread { repeat(25) { client.sendBinary(ByteArray(300) { n.toByte() }) } } }.forEach { it.join() }
        // 4 threads × 25 sends = 100 frames, each filled with its thread's byte; frames spliced
        // together would show the wrong size or mixed bytes.
        repeat(100) {
            val frame = r.messages.poll(2, SECONDS) as ByteArray
            assertEquals(300, frame.size)
            assertTrue(frame.all { it == frame[0] })
        }

        client.sendText("fragments")
        assertEquals("fragmented", r.messages.poll(2, SECONDS))
        client.sendText("ping")
        // The server pinged, and the pong shows the client replied on its own.
        assertTrue(pongs.await(2, SECONDS))
        client.close(1000, "done")
    }

    @Test
    fun linkEndIsReportedOnceAndNeverAfterClose() {
        val quiet = Recorder()
        // A close from the client reaches the server with its code and reason, and the client's
        // own listener reports no end within 200 ms.
        open(quiet).close(1000, "Client disconnect")
        assertEquals("1000 Client disconnect", serverCloses.poll(2, SECONDS))
        assertNull(quiet.ends.poll(200, MILLISECONDS))

        val closed = Recorder()
        val client = open(closed)
        client.sendText("close")
        // The server's close 1001 "bye" reaches the listener as a close, not a failure.
        assertEquals("closed:1001 bye", closed.ends.poll(2, SECONDS))
        assertFalse(client.isConnected)
        client.sendText("dropped") // a send on a closed link is dropped

        val dropped = Recorder()
        open(dropped).sendText("drop")
        // The abrupt 1006 drop only has to be reported as some end, either closed or failure.
        assertNotNull(dropped.ends.poll(2, SECONDS))

        // No second end arrives for either link; dropped is polled for only 1 ms because its wait
        // already passed.
        assertNull(closed.ends.poll(200, MILLISECONDS))
        assertNull(dropped.ends.poll(1, MILLISECONDS))
        // None of the three links delivered any message, so the text sent after the close never
        // came back.
        assertTrue(quiet.messages.isEmpty() && closed.messages.isEmpty() && dropped.messages.isEmpty())
    }
}
