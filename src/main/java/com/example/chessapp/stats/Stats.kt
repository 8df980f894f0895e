package com.example.chessapp.stats

import android.content.Context

// PLACEHOLDER: signatures only, to be written.
object Stats {
    fun init(context: Context) {}
    fun lastPuzzleId(): Int = 1
    fun setLastPuzzleId(id: Int) {}
}
