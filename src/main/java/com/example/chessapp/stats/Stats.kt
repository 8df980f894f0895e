/*
 * Keeps the last opened puzzle id in its own preferences file; init must run before either
 * accessor, and the id defaults to 1.
 */
package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences

object Stats {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) { prefs = context.applicationContext.getSharedPreferences("stats", Context.MODE_PRIVATE) }

    fun lastPuzzleId() = prefs.getInt("lastPuzzleId", 1)
    fun setLastPuzzleId(id: Int) = prefs.edit().putInt("lastPuzzleId", id).apply()
}
