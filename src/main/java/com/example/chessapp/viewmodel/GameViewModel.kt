/*
 * Holds one game or puzzle at a time as Compose state and applies its rules: board taps become
 * legal moves, which update the board, clock, status and, in network play, the peer. Every start
 * function goes through newGame, which closes any old link, resets all state and starts a clock
 * loop tied to that game's clock object. AI replies are searched off the main thread and applied
 * only if the position is still the one searched. Network lines arrive off main and post game
 * changes back to the main scope. finish marks the game over and, for network games only, records
 * an Elo result.
 */
package com.example.chessapp.viewmodel

import android.os.SystemClock
import androidx.compose.runtime.*
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.*
import com.example.chessapp.network.Transport
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.stats.Stats
import kotlinx.coroutines.*
import org.json.JSONObject

enum class GameMode { AI, LOCAL, NETWORK, PUZZLE }

/** What the status line says; the screens turn it into text for the side to move. */
enum class StatusKind { TURN, CHECK, CHECKMATE, STALEMATE, TIME, WAITING, WRONG, SOLVED }

/** The one current game (or puzzle), as Compose state. */
class GameViewModel : ViewModel() {
    var board by mutableStateOf(Board.start())
        private set
    var selected by mutableStateOf<Int?>(null)
        private set
    var status by mutableStateOf(StatusKind.TURN)
        private set
    var opponentName by mutableStateOf<String?>(null)
        private set
    var puzzle by mutableStateOf<Puzzle?>(null)
        private set
    /**
     * Cached remaining times, white first and black second, refreshed by the clock loop every 200
     * ms; screens read them through remainingMs.
     */
    private var clockMs by mutableStateOf(0L to 0L)
    private var mode by mutableStateOf<GameMode?>(null)
    private var myColor by mutableStateOf(PieceColor.WHITE)
    private var flipBoard by mutableStateOf(false)

    /**
     * Receives the frame string of each incoming "sync" message, on whatever thread the transport
     * delivers it.
     */
    var onSyncFrame: ((String) -> Unit)? = null
    /**
     * Puzzles do not count, so the menu's Continue shows only for AI, local and network games.
     */
    val hasGame: Boolean get() = mode != null && mode != GameMode.PUZZLE

    /** Black at the bottom: the user's colour, or locally the side to move when chosen. */
    val flipped: Boolean
        get() = if (mode == GameMode.LOCAL) flipBoard && board.sideToMove == PieceColor.BLACK else myColor == PieceColor.BLACK

    private var clock: ChessClock? = null
    /**
     * Blocks further moves, stops the clock loop and makes pending AI replies be discarded.
     */
    private var over = false
    private var aiDepth = 1
    /**
     * Index into the puzzle's solution of the next move expected.
     */
    private var puzzleIndex = 0
    private var transport: Transport? = null
    private var presenceTracker: PresenceTracker? = null
    /**
     * Set once this side has sent hello, so a received hello is answered at most once and
     * greetings do not bounce back and forth.
     */
    private var greeted = false
    private var peerUserId: String? = null
    /**
     * The Elo used for the result when the peer never sends hello or omits the field.
     */
    private var peerElo = 1200

    fun remainingMs(color: PieceColor) = if (color == PieceColor.WHITE) clockMs.first else clockMs.second

    fun startVsAi(difficulty: AiDifficulty, humanColor: PieceColor, timeControl: TimeControl) {
        // newGame must run first because it resets state; when the human plays black, maybeAiMove
        // then makes white's first move at once.
        newGame(GameMode.AI, humanColor, timeControl)
        aiDepth = difficulty.depth
        maybeAiMove()
    }

    fun startVsPlayerLocal(timeControl: TimeControl, flipBoard: Boolean) {
        newGame(GameMode.LOCAL, PieceColor.WHITE, timeControl)
        this.flipBoard = flipBoard
    }

    fun startVsPlayerNetwork(
        transport: Transport,
        myColor: PieceColor,
        timeControl: TimeControl,
        sendGreeting: Boolean,
        hostAddress: String? = null,
    ) {
        newGame(GameMode.NETWORK, myColor, timeControl)
        // WAITING also pauses the clock loop until onConnected switches the status to TURN.
        status = StatusKind.WAITING
        this.transport = transport
        // Link callbacks come off main; game state changes are posted to main.
        transport.onConnected = {
            if (sendGreeting) greet()
            viewModelScope.launch { if (status == StatusKind.WAITING) status = StatusKind.TURN }
        }
        transport.onMessage = ::onLine
        // A null address makes this side host; any other value connects to that address.
        if (hostAddress == null) transport.startHost() else transport.connect(hostAddress)
    }

    fun startPuzzle(puzzle: Puzzle) {
        newGame(GameMode.PUZZLE, PieceColor.WHITE, null, Board.fromFen(puzzle.fen))
        // The user plays whichever side moves first in the FEN, and that also decides whether the
        // board is flipped.
        myColor = board.sideToMove
        this.puzzle = puzzle
        Stats.setLastPuzzleId(puzzle.id)
    }

    fun onSquareClick(square: Int) {
        // Local play accepts taps for either side; every other mode accepts them only on the
        // user's colour.
        val userTurn = mode == GameMode.LOCAL || board.sideToMove == myColor
        if (mode == null || over || !userTurn || (mode == GameMode.NETWORK && !isConnected())) return
        // The board UI always promotes to a queen.
        val move = board.legalMoves().firstOrNull {
            it.from == selected && it.to == square && (it.promotion == null || it.promotion == PieceType.QUEEN)
        }
        when {
            // With no legal move from the selection to this square, the square becomes selected if
            // it holds a piece of the side to move, and otherwise the selection clears; so a first
            // tap picks a piece and a second tap moves it or re-selects.
            move == null -> selected = square.takeIf { board.pieceAt(it)?.color == board.sideToMove }
            mode == GameMode.PUZZLE -> puzzleMove(move)
            else -> {
                // send does nothing without a transport, and maybeAiMove returns unless this is an
                // AI game, so this one path serves local, AI and network moves.
                play(move)
                send(JSONObject().put("t", "move").put("uci", move.uci()))
                maybeAiMove()
            }
        }
    }

    fun setPresenceTracker(tracker: PresenceTracker) {
        presenceTracker = tracker
    }

    fun sendSyncFrame(json: String) = send(JSONObject().put("t", "sync").put("frame", json))

    fun isConnected(): Boolean = mode == GameMode.NETWORK && transport?.isConnected == true

    override fun onCleared() {
        transport?.close()
    }

    private fun newGame(mode: GameMode, color: PieceColor, timeControl: TimeControl?, start: Board = Board.start()) {
        // Closing first stops callbacks from a previous network game from reaching the new one.
        transport?.close()
        transport = null
        this.mode = mode
        myColor = color
        board = start
        selected = null
        status = StatusKind.TURN
        opponentName = null
        puzzle = null
        puzzleIndex = 0
        over = false
        greeted = false
        peerUserId = null
        peerElo = 1200
        clock = timeControl?.let(::ChessClock)
        // No time control, as in puzzles, means no clock loop.
        val newClock = clock ?: return
        viewModelScope.launch {
            var last = SystemClock.uptimeMillis()
            // Identity check: a later newGame replaces clock, which ends this loop even if the old
            // game never finished.
            while (clock === newClock && !over) {
                // Published before the delay, so a new clock shows its times at once.
                clockMs = newClock.remainingMs(PieceColor.WHITE) to newClock.remainingMs(PieceColor.BLACK)
                delay(200)
                val now = SystemClock.uptimeMillis()
                // A network game's clocks wait for the opponent to connect.
                if (status != StatusKind.WAITING && newClock.tick(board.sideToMove, now - last)) {
                    status = StatusKind.TIME
                    finish()
                }
                // Time is charged as uptime differences, so delay overshoot is counted: ticks of
                // 200, 230 and 190 ms charge 620 ms. last also advances while WAITING, so the wait
                // is never charged later.
                last = now
            }
        }
    }

    private fun play(move: Move) {
        // The clock is told who moved before the board passes the turn.
        clock?.moved(board.sideToMove)
        board = board.play(move)
        selected = null
        val result = board.status()
        status = when (result) {
            GameStatus.CHECKMATE -> StatusKind.CHECKMATE
            GameStatus.STALEMATE -> StatusKind.STALEMATE
            GameStatus.ONGOING -> if (board.inCheck()) StatusKind.CHECK else StatusKind.TURN
        }
        // Mate and stalemate end the game; check and ordinary moves keep it going.
        if (result != GameStatus.ONGOING) finish()
    }

    /** Ends the game; a network game updates the user's Elo against the peer's. */
    private fun finish() {
        over = true
        if (mode != GameMode.NETWORK) return
        // On mate and on time the side to move has lost.
        val score = when {
            status == StatusKind.STALEMATE -> 0.5
            // Example: playing white, a mate delivered by white leaves black to move, so the score
            // is 1.0; if white is mated or white's flag falls, white is to move and the score is
            // 0.0.
            board.sideToMove == myColor -> 0.0
            else -> 1.0
        }
        ProfileStore.recordResult(peerElo, score)
    }

    private fun maybeAiMove() {
        if (mode != GameMode.AI || over || board.sideToMove == myColor) return
        // The position is captured so the reply can be checked against the live board when the
        // search returns.
        val position = board
        viewModelScope.launch {
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(position, aiDepth) }
            // Identity check on the board: any move or new game during the search makes the reply
            // stale, and it is dropped.
            if (move != null && board === position && !over) play(move)
        }
    }

    private fun puzzleMove(move: Move) {
        // solution holds UCI moves alternating between user and reply. For [u1, r1, u2]: u1 plays,
        // the index becomes 1, r1 plays and the index becomes 2; then u2 plays, the index becomes
        // 3, nothing is left, and 3 >= 3 gives SOLVED.
        val solution = puzzle!!.solution
        selected = null
        if (move.uci() != solution[puzzleIndex]) {
            // A wrong move leaves the board and index unchanged, so the user can try again.
            status = StatusKind.WRONG
            return
        }
        play(move)
        // The reply, when the line goes on.
        solution.getOrNull(++puzzleIndex)?.let { reply ->
            board.moveFromUci(reply)?.let(::play)
            puzzleIndex++
        }
        over = puzzleIndex >= solution.size
        status = if (over) StatusKind.SOLVED else StatusKind.TURN
    }

    private fun send(message: JSONObject) {
        transport?.send(message.toString())
    }

    private fun greet() = ProfileStore.run {
        // Set before sending, so a hello that arrives in reply is not answered again.
        greeted = true
        send(
            JSONObject().put("t", "hello").put("userId", userId()).put("name", username).put("elo", elo)
                .put("avatar", avatarBase64).put("background", backgroundBase64),
        )
    }

    private fun onLine(line: String) {
        // Lines that are not JSON are ignored.
        val msg = runCatching { JSONObject(line) }.getOrNull() ?: return
        when (msg.optString("t")) {
            "hello" -> {
                val userId = msg.optString("userId").also { peerUserId = it }
                val name = msg.optString("name")
                peerElo = msg.optInt("elo", 1200)
                // optString gives an empty string for a missing field, which is stored in the
                // friend entry as null.
                val avatar = msg.optString("avatar").ifEmpty { null }
                val background = msg.optString("background").ifEmpty { null }
                FriendsStore.upsert(FriendEntry(userId, name, peerElo, System.currentTimeMillis(), avatar, background))
                // Only the Compose-visible name is posted to main; the friend entry and peer
                // fields are written on the transport's thread.
                viewModelScope.launch { opponentName = name }
                if (!greeted) greet()
            }
            "move" -> viewModelScope.launch {
                // Only a legal move on the peer's turn is applied.
                val move = board.moveFromUci(msg.optString("uci"))
                if (move != null && !over && board.sideToMove != myColor) play(move)
            }
            "sync" -> onSyncFrame?.invoke(msg.optString("frame"))
        }
        // Once the peer's id is known, any parsed message marks them as seen.
        peerUserId?.let { presenceTracker?.markSeen(it) }
    }
}
