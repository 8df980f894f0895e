package com.example.chessapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.viewmodel.GameViewModel

// PLACEHOLDER screens, to be written.
@Composable fun MainMenuScreen(
    viewModel: GameViewModel, onContinueGame: () -> Unit, onVsAi: () -> Unit, onVsAiSetup: () -> Unit,
    onPuzzle: () -> Unit, onPlayerMode: () -> Unit, onSettings: () -> Unit, onAccount: () -> Unit,
    onFriends: () -> Unit,
) {}
@Composable fun SettingsScreen(onBack: () -> Unit) {}
@Composable fun AccountScreen(onBack: () -> Unit) {}
@Composable fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {}
@Composable fun FriendChatScreen(friendUserId: String, friendUsername: String, onBack: () -> Unit) {}
@Composable fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {}
@Composable fun GameScreen(viewModel: GameViewModel, onBack: () -> Unit) {}
@Composable fun PuzzleSolveScreen(viewModel: GameViewModel, onBack: () -> Unit, onNextPuzzle: (Puzzle) -> Unit) {}
@Composable fun VsPlayerChoiceScreen(onConnectionMode: () -> Unit, onLocalMode: () -> Unit, onBack: () -> Unit) {}
@Composable fun LocalPlaySetupScreen(onBack: () -> Unit, onStart: (TimeControl, Boolean) -> Unit) {}
