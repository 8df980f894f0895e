/*
 * Checks the board engine against castling through an attacked square, en passant, promotion
 * choices, checkmate and stalemate, then the clock and the move search. Positions come from short
 * FEN strings and are advanced by playing UCI moves in order.
 */
package com.example.chessapp.engine

import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor.*
import org.junit.Assert.*
import org.junit.Test

class ChessRulesTest {
    /**
     * Only placement, side to move and castling rights are given; the en passant field, halfmove
     * clock and move number are appended.
     */
    private fun fen(fen: String) = Board.fromFen("$fen - 0 1")
    private fun Board.ucis() = legalMoves().map { it.uci() }
    /**
     * Each move is parsed against the board it follows, and a move that cannot be parsed fails the
     * test through the null assertion.
     */
    private fun Board.line(vararg moves: String) = moves.fold(this) { b, m -> b.play(b.moveFromUci(m)!!) }

    @Test
    fun rules() {
        // The rook on f8 covers f1, which the king would cross; the queen side stays open.
        val castled = fen("5r2/8/8/8/8/8/8/R3K2R w KQ")
        assertFalse("e1g1" in castled.ucis())
        assertEquals(Piece(PieceType.ROOK, WHITE), castled.line("e1c1").pieceAt(3))
        val enPassant = fen("4k3/3p4/8/4P3/8/8/8/4K3 b -").line("d7d5", "e5d6")
        // Squares count from a1 as 0, so 35 is d5 and 43 is d6: the captured black pawn must be
        // gone and the white pawn must stand on d6.
        assertEquals(listOf(null, Piece(PieceType.PAWN, WHITE)), listOf(35, 43).map(enPassant::pieceAt))
        val promo = fen("4k3/P7/8/8/8/8/8/4K3 w -")
        assertEquals(listOf("a7a8q", "a7a8r", "a7a8b", "a7a8n"), promo.ucis().filter { it.startsWith("a7") })
        assertEquals(Piece(PieceType.KNIGHT, WHITE), promo.line("a7a8n").pieceAt(56))
        assertEquals(GameStatus.CHECKMATE, Board.start().line("f2f3", "e7e5", "g2g4", "d8h4").status())
        assertEquals(GameStatus.STALEMATE, fen("7k/5Q2/6K1/8/8/8/8/8 b -").status())
    }

    @Test
    fun clockAndAi() {
        val clock = ChessClock(TimeControl.BLITZ_3_2)
        assertFalse(clock.tick(WHITE, 1_000))
        clock.moved(WHITE)
        assertEquals(181_000L, clock.remainingMs(WHITE))
        assertTrue(clock.tick(BLACK, 500_000))
        assertEquals(0L, clock.remainingMs(BLACK))
        val backRank = fen("6k1/5ppp/8/8/8/8/8/R5K1 w -")
        // Ra8 mates because the pawns on f7 to h7 block the king, so every depth from one to three
        // must find it.
        for (depth in 1..3) assertEquals("a1a8", ChessAi.bestMove(backRank, depth)?.uci())
        assertEquals("d2d5", ChessAi.bestMove(fen("4k3/8/8/3q4/8/8/3R4/4K3 w -"), 1)?.uci())
    }
}
