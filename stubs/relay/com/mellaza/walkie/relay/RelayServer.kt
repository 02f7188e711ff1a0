/*
 * STAND-IN, not the real relay server. The app's relay (DEFAULT_SERVER_URL) can't be reached here, so
 * this plain loopback WebSocket server speaks the protocol WalkieService sends and handles, written
 * from the service's own messages. It keeps real state (who is registered under which token, their
 * mode, channels and talkers) and answers from it; nothing is canned.
 *
 *   command line: RelayServerMain [port]   (default 8765; any path, e.g. ws://127.0.0.1:8765/ws)
 *   tests:        val relay = RelayServer(); val port = relay.startAndWait(); … relay.shutdown()
 */
@file:JvmName("RelayServerMain")

package com.mellaza.walkie.relay

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * @param port loopback port, 0 for a free one ([startAndWait] returns the one bound).
 * @param talkLimitMs longest single transmission; past it the talker gets ptt_interrupted {reason timeout}.
 */
class RelayServer(
    port: Int = 0,
    private val talkLimitMs: Long = 60_000,
) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    /** One connection. [id] is set once registered; [gone] once dropped or replaced. */
    private class Client(val conn: WebSocket) {
        var id: String? = null
        var token = ""
        var muted = false
        var channel: String? = null
        var talk: Talk? = null
        var gone = false
    }

    /** A granted transmission: direct to [callee], or to the [receivers] of [channel]. */
    private class Talk(val talker: Client, val callee: Client?, val channel: String?) {
        val receivers = LinkedHashSet<Client>()
        var timer: ScheduledFuture<*>? = null
    }

    private val lock = Any()
    private val online = HashMap<String, Client>()                 // id -> registered client
    private val channels = HashMap<String, LinkedHashSet<Client>>()  // channel -> members
    private val talks = LinkedHashSet<Talk>()
    private val timers = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "relay-talk-timer").apply { isDaemon = true }
    }
    private val started = CountDownLatch(1)
    @Volatile private var startError: Exception? = null

    init {
        isReuseAddr = true
        connectionLostTimeout = 0
        setDaemon(true)
    }

    /** Starts the server and waits until it listens; returns the bound port. */
    fun startAndWait(): Int {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "relay did not start" }
        startError?.let { throw IllegalStateException("relay failed to start", it) }
        return getPort()
    }

    fun shutdown() {
        timers.shutdownNow()
        stop(1000)
    }

    /** Ids registered right now (for tests). */
    fun onlineIds(): Set<String> = synchronized(lock) { online.keys.toSet() }

    // ── WebSocketServer callbacks (worker threads; everything below runs under [lock]) ──

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        synchronized(lock) { conn.setAttachment(Client(conn)) }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(lock) { conn.getAttachment<Client>()?.let(::drop) }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) { startError = ex; started.countDown() }   // bind failure etc.
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        synchronized(lock) {
            val talk = conn.getAttachment<Client>()?.talk ?: return   // frames only from a granted talker
            val bytes = ByteArray(message.remaining()).also { message.get(it) }
            talk.receivers.forEach { it.conn.trySend(bytes) }
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        synchronized(lock) { handle(conn, message) }
    }

    private fun handle(conn: WebSocket, message: String) {
        val c = conn.getAttachment<Client>() ?: return
        if (c.gone) return
        val msg = try { JSONObject(message) } catch (_: Exception) {
            return c.send("error", "code" to "bad_json", "message" to "无法解析的消息")
        }
        val type = msg.optString("type")
        if (type == "register") return register(c, msg)
        if (c.id == null) return c.send("error", "code" to "not_registered", "message" to "请先注册")
        when (type) {
            "ping" -> Unit
            "set_mode" -> setMode(c, msg.optString("mode"))
            "query_status" -> queryStatus(c, msg.optJSONArray("ids"))
            "channel_join" -> joinChannel(c, msg.optString("channel"))
            "channel_leave" -> leaveChannel(c, reply = true)
            "ptt_start" -> pttStart(c, msg.optString("to"))
            "ptt_stop" -> c.talk?.let { t ->
                val to = msg.optString("to")
                if (t.callee != null && (to.isEmpty() || to == t.callee.id)) endTalk(t)
            }
            "channel_ptt_start" -> channelPttStart(c, msg.optString("channel"))
            "channel_ptt_stop" -> c.talk?.takeIf { it.channel != null }?.let { endTalk(it) }
            "pager_send" -> pagerSend(c, msg)
            "channel_pager_send" -> channelPagerSend(c, msg)
            "change_id" -> changeId(c, msg.optString("new_id"))
            else -> c.send("error", "code" to "unknown_type", "message" to "未知消息类型 $type")
        }
    }

    // ── handlers ──

    private fun register(c: Client, msg: JSONObject) {
        val token = msg.optString("token")
        val id = msg.optString("id").takeIf(::isId) ?: freeId()
        val holder = online[id]
        if (holder != null && holder !== c) {
            if (holder.token != token) return c.send("id_conflict", "suggested_id" to freeId())
            drop(holder)                    // same device reconnecting: the new socket takes over
            holder.conn.close(1000, "replaced by a new connection")
        }
        c.id?.let { old -> if (online[old] === c) online.remove(old) }   // re-register on this socket
        c.id = id
        c.token = token
        c.muted = msg.optString("mode") == "mute"
        online[id] = c
        c.send("registered", "id" to id, "online_count" to online.size)
    }

    private fun setMode(c: Client, mode: String) {
        when (mode) {
            "mute" -> {
                c.muted = true
                // A direct talker to this client is cut off; channel audio is simply ignored by the app.
                talks.filter { it.callee === c }.forEach { endTalk(it, interrupt = "muted") }
            }
            "on" -> c.muted = false
            else -> c.send("error", "code" to "invalid_mode", "message" to "未知模式 $mode")
        }
    }

    private fun queryStatus(c: Client, ids: JSONArray?) {
        val statuses = JSONObject()
        val counts = JSONObject()
        for (i in 0 until (ids?.length() ?: 0)) {
            val key = ids!!.optString(i)
            when {
                isId(key) -> statuses.put(key, statusOf(key))
                isChannel(key) -> counts.put(key, channels[key]?.size ?: 0)
            }
        }
        c.send("status_result", "statuses" to statuses, "channel_counts" to counts)
    }

    private fun statusOf(id: String): String {
        val client = online[id] ?: return "offline"
        return when {
            client.muted -> "muted"
            isBusy(client) -> "busy"
            else -> "online"
        }
    }

    private fun joinChannel(c: Client, ch: String) {
        if (!isChannel(ch)) return c.send("error", "code" to "invalid_channel", "message" to "频道号必须是 4 位数字")
        if (c.channel != ch) {
            leaveChannel(c, reply = false)
            c.channel = ch
            channels.getOrPut(ch) { LinkedHashSet() } += c
            // Someone already speaking there: the newcomer hears the rest of it.
            talks.firstOrNull { it.channel == ch }?.let { t ->
                t.receivers += c
                c.send("channel_incoming_start", "channel" to ch, "from" to t.talker.id)
            }
        }
        broadcastChannelState(ch)
    }

    private fun leaveChannel(c: Client, reply: Boolean) {
        val ch = c.channel
        if (ch != null) {
            c.talk?.takeIf { it.channel == ch }?.let { endTalk(it) }
            talks.filter { it.channel == ch }.forEach { it.receivers -= c }
            c.channel = null
            channels[ch]?.let { members ->
                members -= c
                if (members.isEmpty()) channels.remove(ch) else broadcastChannelState(ch)
            }
        }
        if (reply) c.send("channel_left", "channel" to (ch ?: ""))
    }

    private fun broadcastChannelState(ch: String) {
        val members = channels[ch] ?: return
        members.forEach { it.send("channel_state", "channel" to ch, "member_count" to members.size) }
    }

    private fun pttStart(c: Client, to: String) {
        val callee = online[to]
        val reason = when {
            !isId(to) -> "invalid_id"
            to == c.id -> "self"
            callee == null -> "offline"
            callee.muted -> "muted"
            isBusy(callee) -> "busy"
            else -> null
        }
        if (reason != null) return c.send("ptt_rejected", "reason" to reason, "to" to to)
        c.talk?.let { endTalk(it) }                     // a new press replaces the caller's own talk
        val t = Talk(c, callee, null).also { it.receivers += callee!! }
        begin(t)
        c.send("ptt_granted", "to" to to)
        callee!!.send("incoming_start", "from" to c.id)
    }

    private fun channelPttStart(c: Client, ch: String) {
        if (!isChannel(ch)) return c.send("ptt_rejected", "reason" to "invalid_channel", "channel" to ch)
        talks.firstOrNull { it.channel == ch && it.talker !== c }?.let { busy ->
            return c.send("ptt_rejected", "reason" to "channel_busy", "channel" to ch, "speaker" to busy.talker.id)
        }
        c.talk?.let { endTalk(it) }
        if (c.channel != ch) joinChannel(c, ch)          // talking on a channel puts you in it
        val t = Talk(c, null, ch)
        t.receivers += channels[ch].orEmpty().filter { it !== c }
        begin(t)
        c.send("ptt_granted", "channel" to ch, "listeners" to t.receivers.count { !it.muted })
        t.receivers.forEach { it.send("channel_incoming_start", "channel" to ch, "from" to c.id) }
    }

    private fun begin(t: Talk) {
        t.talker.talk = t
        talks += t
        t.timer = timers.schedule({
            synchronized(lock) { if (t in talks) endTalk(t, interrupt = "timeout") }
        }, talkLimitMs, TimeUnit.MILLISECONDS)
    }

    /** Ends [t]: listeners get the stop; with [interrupt] the talker is told why it was cut off. */
    private fun endTalk(t: Talk, interrupt: String? = null) {
        if (!talks.remove(t)) return
        t.timer?.cancel(false)
        if (t.talker.talk === t) t.talker.talk = null
        val from = t.talker.id
        t.receivers.forEach {
            if (t.channel != null) it.send("channel_incoming_stop", "channel" to t.channel, "from" to from)
            else it.send("incoming_stop", "from" to from)
        }
        if (interrupt != null) {
            val where = if (t.channel != null) "channel" to t.channel else "to" to t.callee?.id
            t.talker.send("ptt_interrupted", "reason" to interrupt, where)
        }
    }

    private fun pagerSend(c: Client, msg: JSONObject) {
        val to = msg.optString("to")
        val msgId = msg.optString("msg_id")
        val target = online[to]
        val reason = when {
            !isId(to) -> "invalid_id"
            to == c.id -> "self"
            target == null -> "offline"
            else -> null
        }
        if (reason != null) return c.send("pager_rejected", "msg_id" to msgId, "reason" to reason, "to" to to)
        val ts = System.currentTimeMillis()
        target!!.send("pager_message", "from" to c.id, "text" to msg.optString("text"), "msg_id" to msgId, "ts" to ts)
        c.send("pager_sent", "msg_id" to msgId, "to" to to, "delivered_count" to 1, "ts" to ts)
    }

    private fun channelPagerSend(c: Client, msg: JSONObject) {
        val ch = msg.optString("channel")
        val msgId = msg.optString("msg_id")
        val others = channels[ch].orEmpty().filter { it !== c }
        val reason = when {
            !isChannel(ch) -> "invalid_channel"
            others.isEmpty() -> "empty_channel"
            else -> null
        }
        if (reason != null) return c.send("pager_rejected", "msg_id" to msgId, "reason" to reason, "channel" to ch)
        val ts = System.currentTimeMillis()
        others.forEach {
            it.send("pager_message", "from" to c.id, "channel" to ch, "text" to msg.optString("text"),
                "msg_id" to msgId, "ts" to ts)
        }
        c.send("pager_sent", "msg_id" to msgId, "channel" to ch, "delivered_count" to others.size, "ts" to ts)
    }

    private fun changeId(c: Client, newId: String) {
        val holder = online[newId]
        when {
            !isId(newId) -> c.send("id_change_rejected", "reason" to "invalid_id")
            holder != null && holder !== c -> c.send("id_change_rejected", "reason" to "conflict")
            else -> {
                c.id?.let(online::remove)
                c.id = newId
                online[newId] = c
                c.send("id_changed", "id" to newId)
            }
        }
    }

    /** Forgets a closed (or replaced) connection and tells whoever was talking with it. */
    private fun drop(c: Client) {
        if (c.gone) return
        c.gone = true
        c.talk?.let { endTalk(it) }
        talks.filter { it.callee === c }.forEach { t ->
            t.receivers -= c
            endTalk(t, interrupt = "offline")
        }
        leaveChannel(c, reply = false)
        c.id?.let { if (online[it] === c) online.remove(it) }
    }

    // ── helpers ──

    private fun isBusy(c: Client) = c.talk != null || talks.any { it.callee === c }

    // java.util's random, not kotlin.random: on a class path with android-all, Kotlin's probes
    // android.os.Build outside a Robolectric sandbox and poisons that class for later sandboxes.
    private fun freeId(): String {
        while (true) {
            val id = ThreadLocalRandom.current().nextInt(100_000, 1_000_000).toString()
            if (id !in online) return id
        }
    }

    private fun Client.send(type: String, vararg fields: Pair<String, Any?>) {
        if (gone) return
        val json = JSONObject().put("type", type)
        fields.forEach { (k, v) -> json.put(k, v ?: "") }
        conn.trySend(json.toString())
    }

    private fun WebSocket.trySend(text: String) = runCatching { if (isOpen) send(text) }

    private fun WebSocket.trySend(bytes: ByteArray) = runCatching { if (isOpen) send(bytes) }

    private companion object {
        fun isId(s: String) = s.length == 6 && s.all { it in '0'..'9' }
        fun isChannel(s: String) = s.length == 4 && s.all { it in '0'..'9' }
    }
}

/** Command line: `RelayServerMain [port]` (default 8765); serves until the process is stopped. */
fun main(args: Array<String>) {
    val relay = RelayServer(args.firstOrNull()?.toInt() ?: 8765)
    val port = relay.startAndWait()
    Runtime.getRuntime().addShutdownHook(Thread { relay.shutdown() })
    println("relay stand-in listening on ws://127.0.0.1:$port/ws")
    Thread.currentThread().join()
}
