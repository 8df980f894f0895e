package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

enum class TimeControl(val minutes: Int, val incrementSeconds: Int) {
    BULLET_1_0(1, 0),
    BLITZ_3_2(3, 2),
    BLITZ_5_0(5, 0),
    RAPID_10_0(10, 0),
    ;

    /** Conventional "minutes+increment" notation, e.g. "5+0". */
    val label: String get() = "$minutes+$incrementSeconds"
}

/** Two count-down clocks; the caller drives time via [tick] so tests need no real clock. */
class ChessClock(private val timeControl: TimeControl) {
    private val remaining = LongArray(2) { timeControl.minutes * 60_000L }

    fun remainingMs(color: PieceColor): Long = remaining[color.ordinal]

    /** Runs [color]'s clock down by [elapsedMs], never below 0; true once it has flagged. */
    fun tick(color: PieceColor, elapsedMs: Long): Boolean {
        val left = (remaining[color.ordinal] - elapsedMs.coerceAtLeast(0)).coerceAtLeast(0)
        remaining[color.ordinal] = left
        return left == 0L
    }

    /** Adds the increment to the side that just moved; a flagged clock stays at 0. */
    fun moved(color: PieceColor) {
        if (remaining[color.ordinal] > 0) remaining[color.ordinal] += timeControl.incrementSeconds * 1000L
    }
}
