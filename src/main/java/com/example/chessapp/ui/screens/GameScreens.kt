package com.example.chessapp.ui.screens

import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.engine.*
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.*
import com.example.chessapp.viewmodel.GameViewModel
import com.example.chessapp.viewmodel.StatusKind

@Composable
fun GameScreen(viewModel: GameViewModel, onBack: () -> Unit) {
    GlassScaffold(stringResource(R.string.game_title), onBack) {
        viewModel.opponentName?.let { Text(stringResource(R.string.vs_opponent, it), color = Color.White) }
        val bottom = if (viewModel.flipped) PieceColor.BLACK else PieceColor.WHITE
        ClockText(viewModel, bottom.opposite)
        ChessBoard(viewModel.board, viewModel.flipped, viewModel.selected, viewModel::onSquareClick)
        ClockText(viewModel, bottom)
        StatusText(viewModel)
    }
}

@Composable
fun PuzzleSolveScreen(viewModel: GameViewModel, onBack: () -> Unit, onNextPuzzle: (Puzzle) -> Unit) {
    val context = LocalContext.current
    val id = viewModel.puzzle?.id ?: 0
    GlassScaffold(stringResource(R.string.puzzle_title, id), onBack) {
        ChessBoard(viewModel.board, viewModel.flipped, viewModel.selected, viewModel::onSquareClick)
        StatusText(viewModel)
        WideButton(R.string.puzzle_next) {
            (PuzzleRepository.byId(context, id + 1) ?: PuzzleRepository.byId(context, 1))?.let(onNextPuzzle)
        }
    }
}

@Composable
private fun colorName(color: PieceColor) =
    stringResource(if (color == PieceColor.WHITE) R.string.color_white else R.string.color_black)

@Composable
private fun ClockText(viewModel: GameViewModel, color: PieceColor) {
    val seconds = (viewModel.remainingMs(color) + 999) / 1000
    Text("${colorName(color)}  %d:%02d".format(seconds / 60, seconds % 60), color = Color.White)
}

@Composable
private fun StatusText(viewModel: GameViewModel) {
    // On mate and on time the side to move has lost.
    val side = viewModel.board.sideToMove
    val text = when (viewModel.status) {
        StatusKind.TURN -> stringResource(R.string.status_turn, colorName(side))
        StatusKind.CHECK -> stringResource(R.string.status_check, colorName(side))
        StatusKind.CHECKMATE -> stringResource(R.string.status_mate, colorName(side.opposite))
        StatusKind.STALEMATE -> stringResource(R.string.status_stalemate)
        StatusKind.TIME -> stringResource(R.string.status_time, colorName(side))
        StatusKind.WAITING -> stringResource(R.string.status_waiting)
        StatusKind.WRONG -> stringResource(R.string.status_wrong)
        StatusKind.SOLVED -> stringResource(R.string.status_solved)
    }
    Text(text, color = Color.White)
}
