package com.example.chessapp.viewmodel

import androidx.lifecycle.ViewModel
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.Transport
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle

// PLACEHOLDER: signatures only, to be written.
class GameViewModel : ViewModel() {
    var onSyncFrame: ((String) -> Unit)? = null
    val hasGame: Boolean get() = false
    fun startVsAi(difficulty: AiDifficulty, humanColor: PieceColor, timeControl: TimeControl) {}
    fun startVsPlayerLocal(timeControl: TimeControl, flipBoard: Boolean) {}
    fun startVsPlayerNetwork(
        transport: Transport,
        myColor: PieceColor,
        timeControl: TimeControl,
        sendGreeting: Boolean,
        hostAddress: String? = null,
    ) {}
    fun startPuzzle(puzzle: Puzzle) {}
    fun onSquareClick(square: Int) {}
    fun setPresenceTracker(tracker: PresenceTracker) {}
    fun sendSyncFrame(json: String) {}
    fun isConnected(): Boolean = false
}
