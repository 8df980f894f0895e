package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.data.local.AppDatabase
import java.text.DateFormat
import java.util.Date

enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long?)

class PresenceTracker(context: Context) {
    private val db = AppDatabase.get(context)

    fun presenceOf(userId: String): Presence {
        val seen = db.lastSeen(userId)
        val age = System.currentTimeMillis() - (seen ?: 0)
        return Presence(
            if (age < 120_000) PresenceState.ONLINE else if (age < 3_600_000) PresenceState.RECENT else PresenceState.OFFLINE,
            seen,
        )
    }

    fun markSeen(userId: String) = db.updatePresence(userId, System.currentTimeMillis(), "game")

    companion object {
        fun formatLastSeen(ms: Long?): String =
            ms?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) } ?: "—"
    }
}
