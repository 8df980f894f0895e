package com.example.chessapp.clock

import com.example.chessapp.engine.PieceColor

enum class TimeControl(val minutes: Int, val incrementSeconds: Int) {
    BULLET_1_0(1, 0), BLITZ_3_2(3, 2), BLITZ_5_0(5, 0), RAPID_10_0(10, 0);

    val label get() = "$minutes+$incrementSeconds"
}

/** The caller drives time via [tick], so tests need no real clock. */
class ChessClock(private val timeControl: TimeControl) {
    /**
     * Indexed by PieceColor.ordinal, WHITE 0 and BLACK 1. For example, 3+2 starts both sides at
     * 180,000 ms.
     */
    private val remaining = LongArray(2) { timeControl.minutes * 60_000L }

    fun remainingMs(color: PieceColor) = remaining[color.ordinal]

    /** Never runs below 0; true once flagged. */
    fun tick(color: PieceColor, elapsedMs: Long) = color.ordinal.let {
        // Negative elapsed time counts as zero, so tick never adds time.
        remaining[it] = (remaining[it] - elapsedMs.coerceAtLeast(0)).coerceAtLeast(0)
        remaining[it] == 0L
    }

    /** A flagged clock stays at 0. */
    fun moved(color: PieceColor) = color.ordinal.let {
        // Increment is in milliseconds: a 2-second increment adds 2,000.
        if (remaining[it] > 0) remaining[it] += timeControl.incrementSeconds * 1000L
    }
}
