package com.mellaza.walkie.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Storage rules of the pager history and the memory bank. */
@RunWith(RobolectricTestRunner::class)
class WalkiePreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = WalkiePreferences(app)

    private fun msg(n: Int, ts: Long = n * 10L, text: String = "t$n", incoming: Boolean = true) =
        PagerMessage("m$n", "222222", text, ts, incoming, isRead = !incoming, channelId = "")

    @Test
    fun pagerHistoryKeepsSixtyReplacesByIdAndManagesReadState() {
        (1..61).forEach { prefs.addPagerMessage(msg(it)) }
        var stored = prefs.loadPagerMessages()
        assertEquals(60, stored.size)
        assertEquals("m61" to "m2", stored.first().id to stored.last().id) // the oldest was cut
        assertNull(stored.first().channelId) // a blank channel is stored as none
        // The same id replaces the old one, goes in even when older, and sorts by time on load.
        assertEquals("m60", prefs.addPagerMessage(msg(60, ts = 1, text = "again"))[0].id)
        stored = prefs.loadPagerMessages()
        assertEquals(listOf(60, 1, "m60", "again"), listOf(stored.size, stored.count { it.id == "m60" }, stored.last().id, stored.last().text))
        prefs.addPagerMessage(msg(99, ts = 5, incoming = false)) // full: the new one stays, the oldest goes
        stored = prefs.loadPagerMessages()
        assertEquals(listOf("m99", 60), listOf(stored.last().id, stored.size))
        assertEquals(59, stored.count { !it.isRead })
        assertTrue(prefs.markAllPagerMessagesRead().all { it.isRead } && prefs.loadPagerMessages().all { it.isRead })
        assertEquals(59, prefs.deletePagerMessage("m61").size)
        assertTrue(prefs.loadPagerMessages().none { it.id == "m61" })
        prefs.clearAllPagerMessages()
        assertTrue(prefs.loadPagerMessages().isEmpty())
    }

    @Test
    fun memoryBankKeepsTwentyFourValidEntriesOtherThanMine() {
        val arr = JSONArray()
        (1..23).forEach { arr.put(JSONObject().put("id", "2000%02d".format(it)).put("lastTalkedAt", it)) }
        arr.put(JSONObject().put("id", "4321").put("lastTalkedAt", 100)) // no flag, four digits: a channel
        listOf("12a456", "12345").forEach { arr.put(JSONObject().put("id", it)) }
        arr.put(JSONObject().put("id", "654321").put("isChannel", true))
        app.getSharedPreferences("mellaza_walkie_prefs", 0).edit().putString("contacts_json", arr.toString()).commit()
        val loaded = prefs.loadContacts()
        assertEquals(24, loaded.size)
        assertEquals(ContactEntry("4321", "", 100, isChannel = true), loaded.first())

        prefs.myId = "111111"
        assertEquals(loaded, prefs.upsertContact("111111")) // my own number is not stored
        assertEquals(loaded, prefs.upsertContact("999999", touchTimestamp = false)) // time 0: cut at once
        val named = prefs.upsertContact("200005", "Desk", touchTimestamp = false)
        assertEquals(ContactEntry("200005", "Desk", 5), named.single { it.id == "200005" })
        val latest = prefs.upsertContact("999999")
        assertEquals(listOf("999999", 24), listOf(latest.first().id, latest.size))
        assertTrue(latest.none { it.id == "200001" }) // the least recent went
        assertEquals("Desk", prefs.upsertContact("200005").first().name) // no name keeps the stored one
        assertEquals(ContactEntry("4321", "车队", 100, true), prefs.upsertContact("4321", "车队", true, false).single { it.isChannel })
    }
}
