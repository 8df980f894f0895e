package com.example.chessapp.puzzles

import android.content.Context
import com.example.chessapp.R
import org.json.JSONArray

/** [solution] in UCI, the user's moves at even indices; ids are 1..n in order. */
data class Puzzle(val id: Int, val fen: String, val solution: List<String>)

object PuzzleRepository {
    fun byId(context: Context, id: Int): Puzzle? {
        // The whole raw file is read and parsed on every call.
        val o = JSONArray(context.resources.openRawResource(R.raw.puzzles).reader().use { it.readText() })
            .optJSONObject(id - 1)?.takeIf { it.getInt("id") == id } ?: return null
        val moves = o.getJSONArray("solution")
        return Puzzle(id, o.getString("fen"), List(moves.length()) { moves.getString(it) })
    }
}
