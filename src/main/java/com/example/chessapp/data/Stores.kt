/*
 * Persists the local profile, the friends list and a device id in one private SharedPreferences
 * file named chessapp. ProfileStore and FriendsStore share a single top-level prefs handle, so
 * whichever init runs sets it, and neither object may be used before that; DeviceIdentity opens
 * the file itself on every call. Friends are kept as one JSON array string that upsert reads and
 * rewrites in full.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.pow
import kotlin.math.roundToInt

private lateinit var prefs: SharedPreferences

private fun prefsOf(context: Context) = context.applicationContext.getSharedPreferences("chessapp", Context.MODE_PRIVATE)

/**
 * Returns the stored id, or on first read makes a random UUID, returns it at once and saves it
 * asynchronously through apply.
 */
private fun SharedPreferences.idOnce(key: String) =
    getString(key, null) ?: UUID.randomUUID().toString().also { edit().putString(key, it).apply() }

object DeviceIdentity {
    fun deviceId(context: Context) = prefsOf(context).idOnce("deviceId")
}

/** [init] must run first (MainActivity does). */
object ProfileStore {
    fun init(context: Context) { prefs = prefsOf(context) }

    fun userId() = prefs.idOnce("userId")

    var username: String
        get() = prefs.getString("username", null) ?: "Player"
        set(value) = put("username", value)
    var elo: Int
        get() = prefs.getInt("elo", 1200)
        set(value) = prefs.edit().putInt("elo", value).apply()
    var avatarBase64: String?
        get() = prefs.getString("avatar", null)
        set(value) = put("avatar", value)
    var backgroundBase64: String?
        get() = prefs.getString("background", null)
        set(value) = put("background", value)

    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /** score: 1 win, 0.5 draw, 0 loss. */
    fun recordResult(opponentElo: Int, score: Double) {
        // Elo with K = 32: at 1200 against 1600 the expected score is 1 / (1 + 10^1) ≈ 0.091, so a
        // win gives 1200 + 32 × 0.909 ≈ 1229.
        val expected = 1 / (1 + 10.0.pow((opponentElo - elo) / 400.0))
        elo = (elo + 32 * (score - expected)).roundToInt()
    }
}

data class FriendEntry(
    val userId: String, val name: String, val elo: Int, val lastPlayedMs: Long, val avatarBase64: String?,
    val backgroundBase64: String?,
)

object FriendsStore {
    fun init(context: Context) { prefs = prefsOf(context) }

    fun list() = JSONArray(prefs.getString("friends", "[]")).let { a ->
        List(a.length()) {
            val o = a.getJSONObject(it)
            FriendEntry(
                o.getString("id"), o.getString("name"), o.getInt("elo"), o.getLong("played"),
                o.optString("avatar", null), o.optString("bg", null),
            )
        }
    }

    fun upsert(entry: FriendEntry) {
        // Drops any entry with the same userId and appends the new one, so an updated friend moves
        // to the end of the list.
        val json = (list().filter { it.userId != entry.userId } + entry).map {
            JSONObject().put("id", it.userId).put("name", it.name).put("elo", it.elo).put("played", it.lastPlayedMs)
                .put("avatar", it.avatarBase64).put("bg", it.backgroundBase64)
        }
        prefs.edit().putString("friends", JSONArray(json).toString()).apply()
    }
}
