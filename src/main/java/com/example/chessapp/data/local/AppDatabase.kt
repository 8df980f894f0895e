/*
 * Stores sync changes, per-device acknowledgements and last-seen presence in one SQLite file,
 * reached through a single shared instance. A change row holds the eleven Change fields plus a
 * forward flag, and only forwarded rows are offered to peers. Reads rebuild Change objects through
 * its JSON decoder, so the column order here and in Change.fields must agree. A presence row is
 * replaced only by a strictly newer seenAt: with 1000 stored, 900 is ignored and 1100 replaces it.
 */
package com.example.chessapp.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import org.json.JSONArray

/** Untyped columns keep bound types; changes' follow Change.fields. */
class AppDatabase internal constructor(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) = listOf(
        "changes(changeId PRIMARY KEY, deviceId, userId, type, payload, version, timestamp, targetUserId, " +
            "conversationId, hops, checksum, forward)",
        "acks(deviceId, changeId, PRIMARY KEY(deviceId, changeId))",
        "presence(userId PRIMARY KEY, seenAt, source)",
    ).forEach { db.execSQL("CREATE TABLE $it") }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun allChangeIds(): Set<String> = strings("SELECT changeId FROM changes").toSet()

    /** A known id with more hops is our relay copy: raise hops, forward it. */
    fun insertChange(change: Change, visibleHere: Boolean = false) = with(change) {
        val fresh = strings("SELECT 1 FROM changes WHERE changeId = ?", changeId).isEmpty()
        // The twelfth value fills forward, so a fresh change is offered to peers only when
        // visibleHere is true.
        if (fresh) sql("INSERT INTO changes VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", *fields().toTypedArray(), visibleHere)
        else sql("UPDATE changes SET hops = ?, forward = 1 WHERE changeId = ? AND hops < ?", hops, changeId, hops)
        fresh
    }

    /**
     * Only rows flagged forward count; they come back oldest first, without any id the peer
     * already listed.
     */
    fun changesMissingFor(knownIds: Set<String>) = changes("forward = 1").filter { it.changeId !in knownIds }

    fun markAcked(deviceId: String, ids: List<String>) =
        ids.forEach { sql("INSERT OR IGNORE INTO acks VALUES (?, ?)", deviceId, it) }

    fun ackedIdsFor(deviceId: String) = strings("SELECT changeId FROM acks WHERE deviceId = ?", deviceId).toSet()

    /** Newest wins; API 26's SQLite has no UPSERT. */
    fun updatePresence(userId: String, seenAt: Long, source: String) = sql(
        "INSERT OR REPLACE INTO presence SELECT ?, ?, ? WHERE NOT EXISTS " +
            "(SELECT 1 FROM presence WHERE userId = ? AND seenAt >= ?)",
        userId, seenAt, source, userId, seenAt,
    )

    /**
     * seenAt was bound as a number; it is read back as text and parsed.
     */
    fun lastSeen(userId: String) = strings("SELECT seenAt FROM presence WHERE userId = ?", userId).firstOrNull()?.toLong()

    fun chatMessages(conversationId: String) = changes("type = ? AND conversationId = ?", ChangeType.CHAT.name, conversationId)

    private fun sql(sql: String, vararg args: Any?) = writableDatabase.execSQL(sql, args)

    /**
     * Reads column 0 of every row as a string; no rows gives an empty list.
     */
    private fun strings(sql: String, vararg args: String) =
        readableDatabase.rawQuery(sql, args).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    /**
     * Passes the first eleven columns, in Change.fields order, as strings to Change.fromJson,
     * leaving forward out.
     */
    private fun changes(where: String, vararg args: String) =
        readableDatabase.rawQuery("SELECT * FROM changes WHERE $where ORDER BY timestamp", args).use { c ->
            List(c.count) { c.moveToNext(); Change.fromJson(JSONArray(List(11) { c.getString(it) })) }
        }

    companion object {
        private var instance: AppDatabase? = null

        /**
         * Synchronized so concurrent first calls share one instance, built on the application
         * context.
         */
        @Synchronized
        fun get(context: Context) = instance ?: AppDatabase(context.applicationContext, "chessapp.db").also { instance = it }
    }
}
