/*
 * Derives a user's presence from the last-seen time in AppDatabase and records sightings made
 * during a game.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.data.local.AppDatabase
import java.text.DateFormat

enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long?)

class PresenceTracker(context: Context) {
    private val db = AppDatabase.get(context)

    fun presenceOf(userId: String) = db.lastSeen(userId).let {
        val age = System.currentTimeMillis() - (it ?: 0)
        // Under 2 minutes is ONLINE, under an hour RECENT, otherwise OFFLINE; a user never seen
        // gets age now - 0 and so is OFFLINE.
        Presence(
            if (age < 120_000) PresenceState.ONLINE else if (age < 3_600_000) PresenceState.RECENT else PresenceState.OFFLINE,
            it,
        )
    }

    fun markSeen(userId: String) = db.updatePresence(userId, System.currentTimeMillis(), "game")

    companion object {
        fun formatLastSeen(ms: Long?): String =
            ms?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(it) } ?: "—"
    }
}
