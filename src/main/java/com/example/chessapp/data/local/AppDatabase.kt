package com.example.chessapp.data.local

import android.content.Context
import com.example.chessapp.sync.Change

// PLACEHOLDER: signatures only, to be written (SQLiteOpenHelper).
class AppDatabase private constructor() {
    fun allChangeIds(): Set<String> = TODO()
    fun insertChange(change: Change, visibleHere: Boolean = false): Boolean = TODO()
    fun changesMissingFor(knownIds: Set<String>): List<Change> = TODO()
    fun markAcked(deviceId: String, ids: List<String>) {}
    fun ackedIdsFor(deviceId: String): Set<String> = TODO()
    fun updatePresence(userId: String, seenAt: Long, source: String) {}
    fun lastSeen(userId: String): Long? = TODO()
    fun chatMessages(conversationId: String): List<Change> = TODO()

    companion object {
        fun get(context: Context): AppDatabase = TODO()
    }
}
