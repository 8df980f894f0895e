/*
 * Defines the records exchanged in sync and their wire form. A Change is a checksummed event
 * stored as a positional JSON array whose order matches AppDatabase's columns; create stamps id,
 * time and checksum, and relays raise only hops, which the checksum ignores. SyncFrame wraps the
 * hello, delta and ack messages of an exchange as JSON objects and decodes incoming lines without
 * throwing.
 */
package com.example.chessapp.sync

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

enum class ChangeType(val relayable: Boolean) { PRESENCE(true), CHAT(true) }

/** [checksum] covers all but [hops], which relays raise. */
data class Change(
    val changeId: String, val deviceId: String, val userId: String, val type: ChangeType, val payload: String,
    val version: Long, val timestamp: Long, val targetUserId: String?, val conversationId: String?, val hops: Int,
    val checksum: String,
) {
    fun integrityValid() = checksum == digest()
    fun canRelay() = hops < 3 // so a mesh cannot echo a change forever
    /**
     * Keeps changeId and checksum, so integrityValid still holds and stores see the same id with
     * more hops.
     */
    fun relayed() = copy(hops = hops + 1)

    /**
     * SHA-256 as lowercase hex of the array with hops set to 0 and checksum emptied, so a relayed
     * copy still verifies.
     */
    private fun digest() = MessageDigest.getInstance("SHA-256")
        .digest(copy(hops = 0, checksum = "").toJson().toString().toByteArray()).joinToString("") { "%02x".format(it) }

    internal fun fields() =
        listOf(changeId, deviceId, userId, type.name, payload, version, timestamp, targetUserId, conversationId, hops, checksum)

    fun toJson() = JSONArray(fields()) // positional, to keep frames small

    companion object {
        fun create(
            deviceId: String, userId: String, type: ChangeType, payload: String, version: Long, targetUserId: String?,
            conversationId: String?,
        ) = Change(
            UUID.randomUUID().toString(), deviceId, userId, type, payload, version, System.currentTimeMillis(),
            targetUserId, conversationId, 0, "",
        ).let { it.copy(checksum = it.digest()) }

        // getLong and getInt also accept numeric strings, which rows read back from AppDatabase
        // supply.
        fun fromJson(a: JSONArray) = Change(
            a.getString(0), a.getString(1), a.getString(2), ChangeType.valueOf(a.getString(3)), a.getString(4),
            a.getLong(5), a.getLong(6), a.str(7), a.str(8), a.getInt(9), a.getString(10),
        )

        private fun JSONArray.str(i: Int) = if (isNull(i)) null else getString(i)
    }
}

sealed class SyncFrame {
    data class Hello(val deviceId: String, val userId: String, val knownChangeIds: Set<String>) : SyncFrame()
    data class Delta(val changes: List<Change>, val remaining: Int) : SyncFrame()
    data class Ack(val deviceId: String, val changeIds: List<String>) : SyncFrame()

    /**
     * JSONObject wraps the set and lists into JSON arrays, and each change into its own nested
     * array.
     */
    fun toJson(): String = when (this) {
        is Hello -> mapOf("kind" to "hello", "dev" to deviceId, "user" to userId, "ids" to knownChangeIds)
        is Delta -> mapOf("kind" to "delta", "changes" to changes.map { it.toJson() }, "left" to remaining)
        is Ack -> mapOf("kind" to "ack", "dev" to deviceId, "ids" to changeIds)
    }.let { JSONObject(it).toString() }

    companion object {
        /** Null if unknown or malformed: a peer's bad line must not throw. */
        fun fromJson(raw: String) = try {
            val o = JSONObject(raw)
            // ids is read for every kind and is empty when absent; a delta simply ignores it.
            val ids = o.optJSONArray("ids")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            when (o.getString("kind")) {
                "hello" -> Hello(o.getString("dev"), o.getString("user"), ids.toSet())
                "delta" -> o.getJSONArray("changes")
                    .let { a -> Delta(List(a.length()) { Change.fromJson(a.getJSONArray(it)) }, o.getInt("left")) }
                "ack" -> Ack(o.getString("dev"), ids)
                else -> null
            }
        } catch (_: Exception) { null }
    }
}
