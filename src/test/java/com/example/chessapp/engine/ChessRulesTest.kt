package com.example.chessapp.engine

import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessRulesTest {
    private fun Board.ucis() = legalMoves().map { it.uci() }
    private fun Board.line(vararg moves: String) = moves.fold(this) { b, m -> b.play(b.moveFromUci(m)!!) }

    @Test
    fun castlingNeedsSafePassage() {
        val clear = Board.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        assertTrue(clear.ucis().containsAll(listOf("e1g1", "e1c1")))
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), clear.line("e1g1").pieceAt(5))
        // The black rook on f8 covers f1, which the king would cross.
        val guarded = Board.fromFen("5r2/8/8/8/8/8/8/R3K2R w KQ - 0 1")
        assertFalse("e1g1" in guarded.ucis())
        assertTrue("e1c1" in guarded.ucis())
        assertFalse("e1c1" in clear.line("a1a2", "a8a7", "a2a1", "a7a8").ucis())
    }

    @Test
    fun enPassantAndPromotion() {
        val b = Board.fromFen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1").line("d7d5", "e5d6")
        assertNull(b.pieceAt(35))
        val promo = Board.fromFen("4k3/P7/8/8/8/8/8/4K3 w - - 0 1")
        assertEquals(setOf("a7a8q", "a7a8r", "a7a8b", "a7a8n"), promo.ucis().filter { it.startsWith("a7") }.toSet())
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), promo.line("a7a8n").pieceAt(56))
    }

    @Test
    fun gameEndings() {
        assertEquals(20, Board.start().legalMoves().size)
        val fools = Board.start().line("f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(GameStatus.CHECKMATE, fools.status())
        assertEquals(GameStatus.STALEMATE, Board.fromFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").status())
    }

    @Test
    fun clockIncrementAndFlag() {
        val clock = ChessClock(TimeControl.BLITZ_3_2)
        assertFalse(clock.tick(PieceColor.WHITE, 1_000))
        clock.moved(PieceColor.WHITE)
        assertEquals(181_000L, clock.remainingMs(PieceColor.WHITE))
        assertTrue(clock.tick(PieceColor.BLACK, 500_000))
        assertEquals(0L, clock.remainingMs(PieceColor.BLACK))
    }

    @Test
    fun aiMatesAndTakesFreeQueen() {
        val backRank = Board.fromFen("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0 1")
        assertEquals("a1a8", ChessAi.bestMove(backRank, 1)?.uci())
        assertEquals("a1a8", ChessAi.bestMove(backRank, 3)?.uci())
        assertEquals("d2d5", ChessAi.bestMove(Board.fromFen("4k3/8/8/3q4/8/8/3R4/4K3 w - - 0 1"), 1)?.uci())
    }
}
