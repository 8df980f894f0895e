package com.example.chessapp.puzzles

import android.content.Context

// PLACEHOLDER: signatures only, to be written.
data class Puzzle(val id: Int, val fen: String, val solution: List<String>)

object PuzzleRepository {
    fun byId(context: Context, id: Int): Puzzle? = TODO()
}
