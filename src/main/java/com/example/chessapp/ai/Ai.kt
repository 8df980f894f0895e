package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move

/**
 * Search depth in plies; bestMove treats anything below 1 as 1.
 */
enum class AiDifficulty(val depth: Int) { EASY(1), MEDIUM(2), HARD(3) }

/** Negamax with alpha-beta over material; enough for a casual opponent. */
object ChessAi {
    private const val MATE = 100_000
    /**
     * One above MATE, so every mate score fits strictly inside the initial window.
     */
    private const val INF = MATE + 1

    /** By PieceType.ordinal; the king is never captured. */
    private val VALUES = intArrayOf(1, 3, 3, 5, 9, 0)

    /** Null when the game is already over. */
    fun bestMove(board: Board, depth: Int): Move? {
        var best: Move? = null
        var alpha = -INF
        for (move in ordered(board, board.legalMoves())) {
            // The root always searches at least one ply. Replies start at ply 1, so mating at once
            // scores MATE - 1 = 99,999 here.
            val score = -negamax(board.play(move), depth.coerceAtLeast(1) - 1, -INF, -alpha, 1)
            if (score > alpha) { alpha = score; best = move }
        }
        return best
    }

    private fun negamax(board: Board, depth: Int, alpha: Int, beta: Int, ply: Int): Int {
        // Moves are generated even at the leaves so mate and stalemate are never scored as material.
        val moves = board.legalMoves()
        // Example: mated at ply 3 scores 3 - 100,000 = -99,997, which beats being mated at ply 1.
        if (moves.isEmpty()) return if (board.inCheck()) ply - MATE else 0 // later mates score lower
        if (depth == 0) return material(board)
        var a = alpha
        for (move in ordered(board, moves)) {
            val score = -negamax(board.play(move), depth - 1, -beta, -a, ply + 1)
            if (score >= beta) return score
            if (score > a) a = score
        }
        return a
    }

    /** From the side to move's point of view. */
    private fun material(board: Board) = (0 until 64).sumOf { sq ->
        board.pieceAt(sq)?.let { VALUES[it.type.ordinal] * if (it.color == board.sideToMove) 1 else -1 } ?: 0
    }

    /** Captures (MVV-LVA) and promotions first, for earlier cutoffs. */
    private fun ordered(board: Board, moves: List<Move>) = moves.sortedByDescending { m ->
        val gain = (board.pieceAt(m.to)?.let { VALUES[it.type.ordinal] } ?: 0) +
            (m.promotion?.let { VALUES[it.ordinal] } ?: 0)
        // Pawn takes queen scores 10*9 - 1 = 89 and queen takes pawn 10*1 - 9 = 1. Both sort above
        // quiet moves, which score 0.
        if (gain == 0) 0 else 10 * gain - VALUES[board.pieceAt(m.from)!!.type.ordinal]
    }
}
