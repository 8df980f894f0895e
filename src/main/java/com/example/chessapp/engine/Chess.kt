package com.example.chessapp.engine

import com.example.chessapp.engine.PieceColor.BLACK
import com.example.chessapp.engine.PieceColor.WHITE
import com.example.chessapp.engine.PieceType.BISHOP
import com.example.chessapp.engine.PieceType.KING
import com.example.chessapp.engine.PieceType.KNIGHT
import com.example.chessapp.engine.PieceType.PAWN
import com.example.chessapp.engine.PieceType.QUEEN
import com.example.chessapp.engine.PieceType.ROOK
import kotlin.math.abs

enum class PieceColor {
    WHITE, BLACK;

    val opposite: PieceColor get() = if (this == WHITE) BLACK else WHITE
}

/** [letter] is the lowercase FEN/UCI letter. */
enum class PieceType(val letter: Char) { PAWN('p'), KNIGHT('n'), BISHOP('b'), ROOK('r'), QUEEN('q'), KING('k') }

data class Piece(val type: PieceType, val color: PieceColor) {
    /** Unicode glyph, so the UI needs no piece images. */
    val symbol: String get() = (if (color == WHITE) "♙♘♗♖♕♔" else "♟♞♝♜♛♚")[type.ordinal].toString()
}

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE }

/** Squares are 0..63, a1 = 0, h1 = 7, a8 = 56. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    fun uci(): String = squareName(from) + squareName(to) + (promotion?.letter?.toString() ?: "")
}

private fun squareName(square: Int) = "${'a' + square % 8}${square / 8 + 1}"

/** Immutable position: every move yields a new Board, so the AI can search without undo logic. */
class Board private constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    private val castling: Int, // bits: 1 = K, 2 = Q, 4 = k, 8 = q
    private val epSquare: Int, // square a pawn may capture onto en passant, or -1
) {
    fun pieceAt(square: Int): Piece? = squares[square]

    /** Pseudo-legal moves minus those that leave our own king attacked. */
    fun legalMoves(): List<Move> = pseudoMoves().filter { !play(it).kingAttacked(sideToMove) }

    fun play(move: Move): Board {
        val next = squares.copyOf()
        val piece = next[move.from]!!
        next[move.to] = if (move.promotion != null) Piece(move.promotion, piece.color) else piece
        next[move.from] = null
        var ep = -1
        if (piece.type == PAWN) {
            // The pawn taken en passant sits beside the mover, i.e. behind the target square.
            if (move.to == epSquare) next[move.to + if (piece.color == WHITE) -8 else 8] = null
            if (abs(move.to - move.from) == 16) ep = (move.from + move.to) / 2
        } else if (piece.type == KING && abs(move.to - move.from) == 2) {
            val rookFrom = if (move.to > move.from) move.from + 3 else move.from - 4
            next[(move.from + move.to) / 2] = next[rookFrom]
            next[rookFrom] = null
        }
        // Anything leaving or landing on a king/rook home square kills the matching rights.
        val rights = castling and CASTLE_KEEP[move.from] and CASTLE_KEEP[move.to]
        return Board(next, sideToMove.opposite, rights, ep)
    }

    fun inCheck(): Boolean = kingAttacked(sideToMove)

    fun status(): GameStatus = when {
        legalMoves().isNotEmpty() -> GameStatus.ONGOING
        inCheck() -> GameStatus.CHECKMATE
        else -> GameStatus.STALEMATE
    }

    fun moveFromUci(uci: String): Move? = uci.trim().lowercase().let { s -> legalMoves().firstOrNull { it.uci() == s } }

    private fun kingAttacked(color: PieceColor): Boolean {
        val king = squares.indexOfFirst { it != null && it.type == KING && it.color == color }
        return king >= 0 && isAttacked(king, color.opposite)
    }

    private fun isAttacked(square: Int, by: PieceColor): Boolean {
        for (t in KNIGHT_TARGETS[square]) {
            val p = squares[t]
            if (p != null && p.type == KNIGHT && p.color == by) return true
        }
        // Walk each ray to the first piece; adjacent kings and pawns are checked on the first step.
        val pawnDr = if (by == WHITE) -1 else 1
        for (d in 0 until 8) {
            val ray = RAYS[square][d]
            for (i in ray.indices) {
                val p = squares[ray[i]] ?: continue
                if (p.color == by) {
                    if (p.type == QUEEN || p.type == (if (d < 4) ROOK else BISHOP)) return true
                    if (i == 0 && (p.type == KING || p.type == PAWN && d >= 4 && DIRS[d].second == pawnDr)) return true
                }
                break
            }
        }
        return false
    }

    private fun pseudoMoves(): List<Move> {
        val moves = ArrayList<Move>(48)
        for (from in 0 until 64) {
            val p = squares[from] ?: continue
            if (p.color != sideToMove) continue
            when (p.type) {
                PAWN -> pawnMoves(from, moves)
                KNIGHT -> steps(from, KNIGHT_TARGETS[from], moves)
                BISHOP -> slides(from, 4..7, moves)
                ROOK -> slides(from, 0..3, moves)
                QUEEN -> slides(from, 0..7, moves)
                KING -> {
                    steps(from, KING_TARGETS[from], moves)
                    castles(from, moves)
                }
            }
        }
        return moves
    }

    private fun isFree(square: Int) = squares[square].let { it == null || it.color != sideToMove }

    private fun steps(from: Int, targets: IntArray, moves: MutableList<Move>) {
        for (to in targets) if (isFree(to)) moves += Move(from, to)
    }

    private fun slides(from: Int, dirs: IntRange, moves: MutableList<Move>) {
        for (d in dirs) for (to in RAYS[from][d]) {
            if (isFree(to)) moves += Move(from, to)
            if (squares[to] != null) break
        }
    }

    private fun pawnMoves(from: Int, moves: MutableList<Move>) {
        val dir = if (sideToMove == WHITE) 8 else -8
        val one = from + dir
        if (squares[one] == null) {
            addPawnMove(from, one, moves)
            val startRank = if (sideToMove == WHITE) 1 else 6
            if (from / 8 == startRank && squares[one + dir] == null) moves += Move(from, one + dir)
        }
        for (df in intArrayOf(-1, 1)) {
            if (from % 8 + df !in 0..7) continue
            val to = one + df
            val target = squares[to]
            if (to == epSquare || target != null && target.color != sideToMove) addPawnMove(from, to, moves)
        }
    }

    private fun addPawnMove(from: Int, to: Int, moves: MutableList<Move>) {
        if (to < 8 || to >= 56) PROMOTIONS.forEach { moves += Move(from, to, it) } else moves += Move(from, to)
    }

    /** Only checks that the king is not in or passing through check; the landing square is left to the legality filter. */
    private fun castles(from: Int, moves: MutableList<Move>) {
        val shift = if (sideToMove == WHITE) 0 else 2
        val enemy = sideToMove.opposite
        if ((castling shr shift) and 3 == 0 || isAttacked(from, enemy)) return
        if ((castling shr shift) and 1 != 0 && squares[from + 1] == null && squares[from + 2] == null &&
            !isAttacked(from + 1, enemy)
        ) moves += Move(from, from + 2)
        if ((castling shr shift) and 2 != 0 && squares[from - 1] == null && squares[from - 2] == null &&
            squares[from - 3] == null && !isAttacked(from - 1, enemy)
        ) moves += Move(from, from - 2)
    }

    companion object {
        fun start(): Board = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        /** Reads placement, side, castling and en passant; the move counters are ignored. */
        fun fromFen(fen: String): Board {
            val fields = fen.trim().split(Regex("\\s+"))
            val rows = fields[0].split('/')
            require(rows.size == 8) { "FEN needs 8 ranks: $fen" }
            val squares = arrayOfNulls<Piece>(64)
            rows.forEachIndexed { i, row ->
                var file = 0
                for (c in row) {
                    if (c.isDigit()) {
                        file += c - '0'
                        continue
                    }
                    val type = PieceType.entries.firstOrNull { it.letter == c.lowercaseChar() }
                    require(type != null && file < 8) { "Bad FEN rank '$row'" }
                    squares[(7 - i) * 8 + file++] = Piece(type, if (c.isUpperCase()) WHITE else BLACK)
                }
            }
            val rights = fields.getOrElse(2) { "-" }
            val castling = "KQkq".withIndex().sumOf { (i, c) -> if (c in rights) 1 shl i else 0 }
            val ep = fields.getOrNull(3)?.takeIf { it.length == 2 }?.let { (it[0] - 'a') + (it[1] - '1') * 8 } ?: -1
            return Board(squares, if (fields.getOrNull(1) == "b") BLACK else WHITE, castling, ep)
        }
    }
}

private val PROMOTIONS = listOf(QUEEN, ROOK, BISHOP, KNIGHT)

/** (file, rank) steps: 0..3 orthogonal, 4..7 diagonal. */
private val DIRS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1, 1 to 1, -1 to 1, 1 to -1, -1 to -1)
private val KNIGHT_DELTAS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)

/** Squares from [square] stepping (df, dr) until the board edge; precomputed so no wrap checks are needed later. */
private fun ray(square: Int, df: Int, dr: Int): IntArray {
    val out = ArrayList<Int>()
    var f = square % 8 + df
    var r = square / 8 + dr
    while (f in 0..7 && r in 0..7) {
        out += r * 8 + f
        f += df
        r += dr
    }
    return out.toIntArray()
}

private val RAYS = Array(64) { sq -> Array(8) { ray(sq, DIRS[it].first, DIRS[it].second) } }
private val KING_TARGETS = Array(64) { sq -> DIRS.flatMap { (df, dr) -> ray(sq, df, dr).take(1) }.toIntArray() }
private val KNIGHT_TARGETS = Array(64) { sq -> KNIGHT_DELTAS.flatMap { (df, dr) -> ray(sq, df, dr).take(1) }.toIntArray() }

/** Castling bits kept when a move touches each square (e1/a1/h1 and e8/a8/h8 clear theirs). */
private val CASTLE_KEEP = IntArray(64) { 15 }.apply {
    this[4] = 15 and 3.inv()
    this[7] = 15 and 1.inv()
    this[0] = 15 and 2.inv()
    this[60] = 15 and 12.inv()
    this[63] = 15 and 4.inv()
    this[56] = 15 and 8.inv()
}
