/*
 * Persists the walkie-talkie's identity, settings, contact list, pager inbox and FM favourites in
 * one app-private SharedPreferences store. Simple settings are typed properties that read and
 * write single keys, with enums stored by name. Contacts, pager messages and favourites are stored
 * as JSON array strings. Each method that changes one of these loads the whole list, edits it in
 * memory, writes it back with apply() and returns the result. The six-digit ID and the device
 * token are created on first read and saved, so later reads return the same value.
 */
package com.mellaza.walkie.data

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class WalkiePreferences(context: Context) {
    /**
     * Using the application context means the store does not hold a reference to whichever
     * component built this object.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored ID is returned only if it is exactly six digit characters. A missing or malformed
     * value is replaced by a fresh random ID, which is saved before it is returned.
     */
    var myId: String
        get() {
            val saved = prefs.getString(KEY_MY_ID, null)
            if (saved != null && saved.length == 6 && saved.all { it.isDigit() }) {
                return saved
            }
            val fresh = generateRandomSixDigitId()
            prefs.edit().putString(KEY_MY_ID, fresh).apply()
            return fresh
        }
        set(value) {
            if (value.length == 6 && value.all { it.isDigit() }) {
                prefs.edit().putString(KEY_MY_ID, value).apply()
            }
        }

    /**
     * A blank stored token counts as missing, so a new random UUID string is generated and kept.
     */
    val deviceToken: String
        get() {
            val saved = prefs.getString(KEY_DEVICE_TOKEN, null)
            if (!saved.isNullOrBlank()) return saved
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_DEVICE_TOKEN, fresh).apply()
            return fresh
        }

    var talkMode: TalkMode
        get() = TalkMode.fromName(prefs.getString(KEY_TALK_MODE, TalkMode.DIRECT.name))
        set(value) {
            prefs.edit().putString(KEY_TALK_MODE, value.name).apply()
        }

    var targetId: String
        get() {
            val saved = prefs.getString(KEY_TARGET_ID, "") ?: ""
            // Clean up legacy placeholder ID if present
            if (saved == LEGACY_ECHO_ID) {
                prefs.edit().putString(KEY_TARGET_ID, "").apply()
                return ""
            }
            return saved
        }
        set(value) {
            // Non-digits are dropped and the result is cut to six characters. For example,
            // "12-34-567" becomes "1234567" and is stored as "123456". Shorter input is stored as
            // it is.
            prefs.edit().putString(KEY_TARGET_ID, value.filter { it.isDigit() }.take(6)).apply()
        }

    var channelId: String
        get() = prefs.getString(KEY_CHANNEL_ID, "") ?: ""
        set(value) {
            // Same cleanup with a four-digit limit: "a1b2c3d4e5" is stored as "1234".
            prefs.edit().putString(KEY_CHANNEL_ID, value.filter { it.isDigit() }.take(4)).apply()
        }

    /**
     * Falls back to the default URL when the key is absent. Nothing in this class writes that key.
     */
    val serverUrl: String
        get() = prefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    val accessKey: String
        get() = ""

    var powerMode: PowerMode
        get() = PowerMode.fromName(prefs.getString(KEY_POWER_MODE, PowerMode.ON.name))
        set(value) {
            prefs.edit().putString(KEY_POWER_MODE, value.name).apply()
        }

    var sfxEnabled: Boolean
        get() = prefs.getBoolean(KEY_SFX_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_SFX_ENABLED, value).apply()
        }

    var voiceFilterEnabled: Boolean
        get() = prefs.getBoolean(KEY_VOICE_FILTER, true)
        set(value) {
            prefs.edit().putBoolean(KEY_VOICE_FILTER, value).apply()
        }

    var lcdTheme: LcdTheme
        get() = LcdTheme.fromName(prefs.getString(KEY_LCD_THEME, LcdTheme.RETRO_GREEN.name))
        set(value) {
            prefs.edit().putString(KEY_LCD_THEME, value.name).apply()
        }

    /**
     * Keeps only entries whose ID has the length for their kind: four digits for a channel, six
     * for a person. The result is sorted with the newest lastTalkedAt first.
     */
    fun loadContacts(): List<ContactEntry> {
        val contacts = mutableListOf<ContactEntry>()
        val raw = prefs.getString(KEY_CONTACTS, null)
        if (!raw.isNullOrBlank()) {
            // Entries parsed before a malformed element are kept
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val contactId = obj.optString("id", "")
                    // An entry with no isChannel flag has its kind inferred from the ID length.
                    // "1234" is read as a channel, while "123456" is read as a person and then
                    // passes the six-digit check.
                    val isChannelEntry = obj.optBoolean("isChannel", contactId.length == 4)
                    val expectedLen = if (isChannelEntry) 4 else 6
                    if (contactId.length == expectedLen && contactId.all { it.isDigit() }) {
                        contacts.add(
                            ContactEntry(
                                id = contactId,
                                name = obj.optString("name", ""),
                                lastTalkedAt = obj.optLong("lastTalkedAt", 0L),
                                isChannel = isChannelEntry
                            )
                        )
                    }
                }
            }
        }
        return contacts.sortedByDescending { it.lastTalkedAt }
    }

    /**
     * Invalid IDs, and a person ID equal to the user's own, are rejected without writing anything,
     * and the current list is returned. Reading myId here may itself generate and save an ID.
     */
    fun upsertContact(id: String, name: String? = null, isChannel: Boolean = false, touchTimestamp: Boolean = true): List<ContactEntry> {
        val expectedLen = if (isChannel) 4 else 6
        if (id.length != expectedLen || !id.all { it.isDigit() }) {
            return loadContacts()
        }
        if (!isChannel && id == myId) {
            return loadContacts()
        }
        val current = loadContacts().toMutableList()
        val existingIndex = current.indexOfFirst { it.id == id && it.isChannel == isChannel }
        val now = System.currentTimeMillis()
        // An existing entry keeps its name when name is null and keeps its timestamp when
        // touchTimestamp is false.
        if (existingIndex >= 0) {
            val existing = current[existingIndex]
            current[existingIndex] = existing.copy(
                name = name ?: existing.name,
                lastTalkedAt = if (touchTimestamp) now else existing.lastTalkedAt
            )
        } else {
            // A new entry that is not touched gets timestamp 0, so it sorts after every contact
            // that has a real timestamp.
            current += ContactEntry(
                id = id,
                name = name.orEmpty(),
                lastTalkedAt = if (touchTimestamp) now else 0L,
                isChannel = isChannel
            )
        }
        // Only the 24 most recent entries are saved. sortedByDescending is stable, so when the
        // 25th entry is a new one with timestamp 0 and the oldest entries also have 0, the new
        // entry, which sits last, is the one dropped.
        val trimmed = current
            .sortedByDescending { it.lastTalkedAt }
            .take(24)
        saveContacts(trimmed)
        // Reloading applies the same validation and sort that readers see.
        return loadContacts()
    }

    fun removeContact(id: String, isChannel: Boolean): List<ContactEntry> {
        // The match needs both the ID and the kind. With no match, the list is rewritten
        // unchanged.
        val updated = loadContacts().filterNot { it.id == id && it.isChannel == isChannel }
        saveContacts(updated)
        return loadContacts()
    }

    private fun saveContacts(contacts: List<ContactEntry>) {
        val arr = JSONArray()
        contacts.forEach { contact ->
            arr.put(
                JSONObject().apply {
                    put("id", contact.id)
                    put("name", contact.name)
                    put("lastTalkedAt", contact.lastTalkedAt)
                    // Writing the kind explicitly means loadContacts does not need to infer it
                    // from the ID length.
                    put("isChannel", contact.isChannel)
                }
            )
        }
        prefs.edit().putString(KEY_CONTACTS, arr.toString()).apply()
    }

    /**
     * Missing fields get defaults: a fresh random id, a placeholder peerId, and incoming and read
     * set to true. A blank channelId becomes null. Messages are returned newest timestamp first.
     */
    fun loadPagerMessages(): List<PagerMessage> {
        val messages = mutableListOf<PagerMessage>()
        val raw = prefs.getString(KEY_PAGER_MESSAGES, null)
        if (!raw.isNullOrBlank()) {
            // Messages parsed before a malformed element are kept
            runCatching {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    messages.add(
                        PagerMessage(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            peerId = obj.optString("peerId", "------"),
                            text = obj.optString("text", ""),
                            timestamp = obj.optLong("timestamp", 0L),
                            isIncoming = obj.optBoolean("isIncoming", true),
                            isRead = obj.optBoolean("isRead", true),
                            channelId = obj.optString("channelId", "").ifBlank { null }
                        )
                    )
                }
            }
        }
        return messages.sortedByDescending { it.timestamp }
    }

    fun addPagerMessage(message: PagerMessage): List<PagerMessage> {
        // Any stored message with the same id is replaced. The new message goes first, then the
        // list is capped at MAX_LOCAL_PAGER_MESSAGES. With 60 stored, the oldest by timestamp is
        // dropped. The returned list is not re-sorted, so a message with an older timestamp stays
        // on top until the next load.
        val updated = loadPagerMessages()
            .filterNot { it.id == message.id }
            .toMutableList()
            .apply { add(0, message) }
            .take(MAX_LOCAL_PAGER_MESSAGES)
        savePagerMessages(updated)
        return updated
    }

    fun markAllPagerMessagesRead(): List<PagerMessage> {
        // Messages that are already read are kept as the same objects, but the whole list is still
        // rewritten.
        val updated = loadPagerMessages().map { if (it.isRead) it else it.copy(isRead = true) }
        savePagerMessages(updated)
        return updated
    }

    fun deletePagerMessage(messageId: String): List<PagerMessage> {
        val updated = loadPagerMessages().filterNot { it.id == messageId }
        savePagerMessages(updated)
        return updated
    }

    fun clearAllPagerMessages(): List<PagerMessage> {
        savePagerMessages(emptyList())
        return emptyList()
    }

    private fun savePagerMessages(messages: List<PagerMessage>) {
        val arr = JSONArray()
        messages.forEach { message ->
            arr.put(
                JSONObject().apply {
                    put("id", message.id)
                    put("peerId", message.peerId)
                    put("text", message.text)
                    put("timestamp", message.timestamp)
                    put("isIncoming", message.isIncoming)
                    put("isRead", message.isRead)
                    // channelId is left out when it is null or blank. loadPagerMessages turns a
                    // missing channelId back into null.
                    if (!message.channelId.isNullOrBlank()) put("channelId", message.channelId)
                }
            )
        }
        prefs.edit().putString(KEY_PAGER_MESSAGES, arr.toString()).apply()
    }

    var lastFmStationId: String
        get() = prefs.getString(KEY_FM_LAST_STATION_ID, FmStationCatalog.BUILT_IN_STATIONS.first().id)
            ?: FmStationCatalog.BUILT_IN_STATIONS.first().id
        set(value) {
            prefs.edit().putString(KEY_FM_LAST_STATION_ID, value).apply()
        }

    fun loadFmFavoriteIds(): Set<String> {
        val raw = prefs.getString(KEY_FM_FAVORITES, null) ?: return emptySet()
        // Unparseable JSON gives an empty set. Blank entries are skipped, and the set collapses
        // duplicates.
        return runCatching {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    val value = arr.optString(i, "")
                    if (value.isNotBlank()) add(value)
                }
            }
        }.getOrDefault(emptySet())
    }

    fun toggleFmFavorite(stationId: String): Set<String> {
        val next = loadFmFavoriteIds().toMutableSet()
        // add returns false when the ID is already present, so each call either adds or removes
        // it. Toggling the same ID twice restores the original set.
        if (!next.add(stationId)) {
            next.remove(stationId)
        }
        val arr = JSONArray()
        next.forEach(arr::put)
        prefs.edit().putString(KEY_FM_FAVORITES, arr.toString()).apply()
        return next
    }

    fun loadAllFmStations(): List<FmStation> = FmStationCatalog.BUILT_IN_STATIONS

    companion object {
        private const val PREFS_NAME = "mellaza_walkie_prefs"
        private const val LEGACY_ECHO_ID = "000000"

        private const val KEY_MY_ID = "my_id"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_TALK_MODE = "talk_mode"
        private const val KEY_TARGET_ID = "target_id"
        private const val KEY_CHANNEL_ID = "channel_id"
        private const val KEY_CONTACTS = "contacts_json"
        private const val KEY_PAGER_MESSAGES = "pager_messages_json"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_ACCESS_KEY = "access_key"
        private const val KEY_POWER_MODE = "power_mode"
        private const val KEY_SFX_ENABLED = "sfx_enabled"
        private const val KEY_VOICE_FILTER = "voice_filter"
        private const val KEY_LCD_THEME = "lcd_theme"
        private const val KEY_FM_FAVORITES = "fm_favorites_json"
        private const val KEY_FM_LAST_STATION_ID = "fm_last_station_id"
        private const val KEY_FM_CUSTOM_STATIONS = "fm_custom_stations_json"
        const val DEFAULT_SERVER_URL = "wss://walkie-server.example/mellaza/ws"
        private const val LEGACY_PLACEHOLDER_URL = "ws://10.0.2.2:8765/ws"
        private const val MAX_LOCAL_PAGER_MESSAGES = 60

        /**
         * One shared SecureRandom serves every ID generated through the companion.
         */
        private val secureRandom = SecureRandom()

        /**
         * nextInt(900000) yields 0..899999, so the result is 100000..999999. That is always six
         * digits with no leading zero, which passes the myId check.
         */
        fun generateRandomSixDigitId(): String =
            (100000 + secureRandom.nextInt(900000)).toString()
    }
}
