package com.example.chessapp.data

import android.content.Context

// PLACEHOLDER: signatures only, to be written.
object DeviceIdentity {
    fun deviceId(context: Context): String = TODO()
}

object ProfileStore {
    fun init(context: Context) {}
    fun userId(): String = TODO()
    var username: String = ""
    var elo: Int = 1200
    var avatarBase64: String? = null
    var backgroundBase64: String? = null
    /** score: 1.0 win, 0.5 draw, 0.0 loss. */
    fun recordResult(opponentElo: Int, score: Double) {}
}

data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val lastPlayedMs: Long,
    val avatarBase64: String?,
    val backgroundBase64: String?,
)

object FriendsStore {
    fun init(context: Context) {}
    fun list(): List<FriendEntry> = TODO()
    fun upsert(entry: FriendEntry) {}
}
