/*
 * Implements chess rules on an immutable board: move generation, legality, check, mate and
 * stalemate, FEN input and UCI move text. pseudoMoves gathers moves that obey piece movement;
 * legalMoves plays each into a new Board and keeps those that leave the mover's king unattacked;
 * status and moveFromUci build on legalMoves. Move generation and attack detection walk per-square
 * rays computed once at load, and castling rights live in a four-bit mask that moves clear through
 * CASTLE_KEEP.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.engine.PieceType.*
import kotlin.math.abs

enum class PieceColor {
    WHITE, BLACK;

    val opposite get() = if (this == WHITE) BLACK else WHITE
}

enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

data class Piece(val type: PieceType, val color: PieceColor) {
    /** Unicode glyph, so the UI needs no piece images. */
    val symbol get() = (if (color == WHITE) "♙♘♗♖♕♔" else "♟♞♝♜♛♚")[type.ordinal].toString()
}

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE }

/** Squares are 0..63, a1 = 0, h1 = 7, a8 = 56. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    fun uci() = squareName(from) + squareName(to) + (promotion?.let { LETTERS[it.ordinal] } ?: "")
}

/** FEN/UCI letters by PieceType.ordinal. */
private const val LETTERS = "pnbrqk"

/**
 * Square 12 gives file 'a' + 4 = 'e' and rank 12 / 8 + 1 = 2, so "e2".
 */
private fun squareName(square: Int) = "${'a' + square % 8}${square / 8 + 1}"

/** Immutable, so the AI can search without undo logic. */
class Board private constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    private val castling: Int, // bits: 1 = K, 2 = Q, 4 = k, 8 = q
    private val epSquare: Int, // en passant target, or -1
) {
    fun pieceAt(square: Int) = squares[square]

    /**
     * play flips the side to move, so the check names the mover's colour explicitly.
     */
    fun legalMoves() = pseudoMoves().filter { !play(it).kingAttacked(sideToMove) }

    fun play(move: Move) = with(move) {
        val next = squares.copyOf()
        val piece = next[from]!!
        next[to] = if (promotion != null) Piece(promotion, piece.color) else piece
        next[from] = null
        var ep = -1
        if (piece.type == PAWN) {
            // The pawn taken en passant sits behind the target square.
            if (to == epSquare) next[to + if (piece.color == WHITE) -8 else 8] = null
            // A double push leaves the skipped square as the en passant target, e.g. e2 (12) to e4
            // (28) gives 20; any other move resets it to -1.
            if (abs(to - from) == 16) ep = (from + to) / 2
        } else if (piece.type == KING && abs(to - from) == 2) {
            // King 4 to 6 takes the rook from 7 and puts it on 5; king 4 to 2 takes it from 0 and
            // puts it on 3.
            val rookFrom = if (to > from) from + 3 else from - 4
            next[(from + to) / 2] = next[rookFrom]
            next[rookFrom] = null
        }
        // A move from or to a king or rook home square clears that square's rights, e.g. capturing
        // on h8 gives 15 and 11 = 11, dropping k.
        Board(next, sideToMove.opposite, castling and CASTLE_KEEP[from] and CASTLE_KEEP[to], ep)
    }

    fun inCheck() = kingAttacked(sideToMove)

    fun status() = when {
        legalMoves().isNotEmpty() -> GameStatus.ONGOING
        inCheck() -> GameStatus.CHECKMATE
        else -> GameStatus.STALEMATE
    }

    fun moveFromUci(uci: String) = uci.trim().lowercase().let { s -> legalMoves().firstOrNull { it.uci() == s } }

    /**
     * Finds the king by piece equality; a board without that king never counts as in check.
     */
    private fun kingAttacked(color: PieceColor) =
        squares.indexOf(Piece(KING, color)).let { it >= 0 && isAttacked(it, color.opposite) }

    /**
     * Looks outward from the square: each ray's first occupant decides whether a slider, or an
     * adjacent king or pawn of colour by, reaches it.
     */
    private fun isAttacked(square: Int, by: PieceColor): Boolean {
        val knight = Piece(KNIGHT, by)
        // Knight rays hold one square each, so it[0] is the square a knight would jump from.
        if (KNIGHT_RAYS[square].any { squares[it[0]] == knight }) return true
        for ((d, ray) in RAYS[square].withIndex()) {
            val at = ray.firstOrNull { squares[it] != null } ?: continue
            val p = squares[at]!!.takeIf { it.color == by } ?: continue
            if (p.type == QUEEN || p.type == (if (d < 4) ROOK else BISHOP)) return true
            // Pawns attack diagonally forwards: white ones sit on our down-diagonals 6..7, black on 4..5.
            if (at == ray[0] && (p.type == KING || p.type == PAWN && d >= 4 && (d >= 6) == (by == WHITE))) return true
        }
        return false
    }

    private fun pseudoMoves() = ArrayList<Move>(48).also { moves ->
        for (from in 0 until 64) {
            val p = squares[from]?.takeIf { it.color == sideToMove } ?: continue
            when (p.type) {
                PAWN -> pawnMoves(from, moves)
                KNIGHT -> slides(from, KNIGHT_RAYS[from], moves)
                BISHOP -> slides(from, RAYS[from].subList(4, 8), moves)
                ROOK -> slides(from, RAYS[from].subList(0, 4), moves)
                QUEEN -> slides(from, RAYS[from], moves)
                KING -> { slides(from, KING_RAYS[from], moves); castles(from, moves) }
            }
        }
    }

    /**
     * Adds each empty or enemy square along a ray and stops at the first occupied one, so own
     * pieces are never targets; knight and king rays have one square each.
     */
    private fun slides(from: Int, rays: List<IntArray>, moves: MutableList<Move>) {
        for (ray in rays) for (to in ray) {
            if (squares[to]?.color != sideToMove) moves += Move(from, to)
            if (squares[to] != null) break
        }
    }

    private fun pawnMoves(from: Int, moves: MutableList<Move>) {
        val dir = if (sideToMove == WHITE) 8 else -8
        val one = from + dir
        if (squares[one] == null) {
            pawnMove(from, one, moves)
            val two = one + dir
            // Two steps only from rank index 1 for white or 6 for black, and only when both
            // squares are empty; the enclosing check covers the first.
            if (from / 8 == (if (sideToMove == WHITE) 1 else 6) && squares[two] == null) moves += Move(from, two)
        }
        for (df in intArrayOf(-1, 1)) {
            if (from % 8 + df !in 0..7) continue
            if (one + df == epSquare || squares[one + df]?.color == sideToMove.opposite) pawnMove(from, one + df, moves)
        }
    }

    private fun pawnMove(from: Int, to: Int, moves: MutableList<Move>) {
        // Targets outside 8..55 lie on rank 1 or 8, so each yields four moves, queen first.
        if (to !in 8..55) PROMOTIONS.forEach { moves += Move(from, to, it) } else moves += Move(from, to)
    }

    /** No castling out of or through check; into check is left to the legality filter. */
    private fun castles(from: Int, moves: MutableList<Move>) {
        // Black's rights sit in bits 4 and 8; shifting by 2 puts k in bit 1 and q in bit 2,
        // matching white's K and Q.
        val rights = castling shr (if (sideToMove == WHITE) 0 else 2)
        val enemy = sideToMove.opposite
        if (rights and 3 == 0 || isAttacked(from, enemy)) return
        if (rights and 1 != 0 && (1..2).all { squares[from + it] == null } && !isAttacked(from + 1, enemy)) {
            moves += Move(from, from + 2)
        }
        // Queenside needs three empty squares, but only from - 1, on the king's path, is tested
        // for attack here.
        if (rights and 2 != 0 && (1..3).all { squares[from - it] == null } && !isAttacked(from - 1, enemy)) {
            moves += Move(from, from - 2)
        }
    }

    companion object {
        fun start() = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        /** The move counters are ignored. */
        fun fromFen(fen: String): Board {
            val fields = fen.trim().split(Regex("\\s+"))
            val rows = fields[0].split('/')
            require(rows.size == 8) { "FEN needs 8 ranks: $fen" }
            val squares = arrayOfNulls<Piece>(64)
            // FEN lists rank 8 first, so row i maps to rank index 7 - i.
            rows.forEachIndexed { i, row ->
                var file = 0
                for (c in row) if (c.isDigit()) file += c - '0' else {
                    // A letter outside LETTERS gives index -1, so getOrNull yields null and the
                    // require rejects the rank.
                    val type = PieceType.entries.getOrNull(LETTERS.indexOf(c.lowercaseChar()))
                    require(type != null && file < 8) { "Bad FEN rank '$row'" }
                    squares[(7 - i) * 8 + file++] = Piece(type, if (c.isUpperCase()) WHITE else BLACK)
                }
            }
            val rights = fields.getOrElse(2) { "-" }
            // Each of K, Q, k, q present sets 1 shl its index, e.g. "Kq" gives 1 + 8 = 9.
            val castling = "KQkq".withIndex().sumOf { (i, c) -> if (c in rights) 1 shl i else 0 }
            // "e3" gives 4 + 2 × 8 = 20; "-" or a missing field gives -1.
            val ep = fields.getOrNull(3)?.takeIf { it.length == 2 }?.let { (it[0] - 'a') + (it[1] - '1') * 8 } ?: -1
            return Board(squares, if (fields.getOrNull(1) == "b") BLACK else WHITE, castling, ep)
        }
    }
}

private val PROMOTIONS = listOf(QUEEN, ROOK, BISHOP, KNIGHT)

/** (file, rank) steps: 0..3 orthogonal, 4..7 diagonal. */
private val DIRS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1, 1 to 1, -1 to 1, 1 to -1, -1 to -1)
private val KNIGHT_DELTAS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)

/** Precomputed up to the board edge, so no wrap checks are needed later. */
private fun ray(square: Int, step: Pair<Int, Int>, length: Int = 7) = (1..length)
    .map { square % 8 + it * step.first to square / 8 + it * step.second }
    .takeWhile { (f, r) -> f in 0..7 && r in 0..7 }
    .map { (f, r) -> r * 8 + f }
    .toIntArray()

/**
 * All eight rays per square stay in DIRS order, empty ones included, so the index still tells
 * orthogonal (0..3) from diagonal (4..7); ray() steps until leaving the board, e.g. square 0 along
 * (1, 1) gives 9, 18, …, 63.
 */
private val RAYS = List(64) { sq -> DIRS.map { ray(sq, it) } }
/**
 * King and knight rays are one square long, and the empty ones are dropped because only their
 * squares matter, not their index.
 */
private val KING_RAYS = List(64) { sq -> DIRS.map { ray(sq, it, 1) }.filter { it.isNotEmpty() } }
private val KNIGHT_RAYS = List(64) { sq -> KNIGHT_DELTAS.map { ray(sq, it, 1) }.filter { it.isNotEmpty() } }

/** Castling bits kept when a move touches each square: a1, e1, h1, a8, e8, h8 clear theirs. */
private val CASTLE_KEEP = IntArray(64) { mapOf(0 to 13, 4 to 12, 7 to 14, 56 to 7, 60 to 3, 63 to 11)[it] ?: 15 }
