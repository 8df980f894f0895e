package com.example.chessapp.presence

import android.content.Context

// PLACEHOLDER: signatures only, to be written.
enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long?)

class PresenceTracker(context: Context) {
    fun presenceOf(userId: String): Presence = TODO()
    fun markSeen(userId: String) {}

    companion object {
        fun formatLastSeen(ms: Long?): String = TODO()
    }
}
