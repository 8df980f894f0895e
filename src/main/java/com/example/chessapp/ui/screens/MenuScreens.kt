package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.*
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.*
import com.example.chessapp.viewmodel.GameViewModel

@Composable
fun MainMenuScreen(
    viewModel: GameViewModel,
    onContinueGame: () -> Unit,
    onVsAi: () -> Unit,
    onVsAiSetup: () -> Unit,
    onPuzzle: () -> Unit,
    onPlayerMode: () -> Unit,
    onSettings: () -> Unit,
    onAccount: () -> Unit,
    onFriends: () -> Unit,
) {
    GlassScaffold(stringResource(R.string.app_name), null) {
        if (viewModel.hasGame) WideButton(R.string.menu_continue, onContinueGame)
        WideButton(R.string.menu_vs_ai, onVsAi)
        WideButton(R.string.menu_vs_ai_setup, onVsAiSetup)
        WideButton(R.string.menu_puzzle, onPuzzle)
        WideButton(R.string.menu_two_players, onPlayerMode)
        WideButton(R.string.menu_friends, onFriends)
        WideButton(R.string.menu_account, onAccount)
        WideButton(R.string.menu_settings, onSettings)
    }
}

@Composable
fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    val names = listOf(R.string.diff_easy, R.string.diff_medium, R.string.diff_hard)
    GlassScaffold(stringResource(R.string.menu_vs_ai_setup), onBack) {
        Label(R.string.difficulty_label)
        Row {
            AiDifficulty.entries.forEach {
                GlassChip(it == difficulty, { difficulty = it }, stringResource(names[it.ordinal]))
            }
        }
        Label(R.string.color_label)
        Row {
            GlassChip(color == PieceColor.WHITE, { color = PieceColor.WHITE }, stringResource(R.string.color_white))
            GlassChip(color == PieceColor.BLACK, { color = PieceColor.BLACK }, stringResource(R.string.color_black))
        }
        Label(R.string.time_control_label)
        CompactTimeControlPicker(timeControl) { timeControl = it }
        WideButton(R.string.start) { onStart(difficulty, color, timeControl) }
    }
}

@Composable
fun VsPlayerChoiceScreen(onConnectionMode: () -> Unit, onLocalMode: () -> Unit, onBack: () -> Unit) {
    GlassScaffold(stringResource(R.string.menu_two_players), onBack) {
        WideButton(R.string.mode_nearby, onConnectionMode)
        WideButton(R.string.mode_local, onLocalMode)
    }
}

@Composable
fun LocalPlaySetupScreen(onBack: () -> Unit, onStart: (TimeControl, Boolean) -> Unit) {
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    var flip by remember { mutableStateOf(false) }
    GlassScaffold(stringResource(R.string.mode_local), onBack) {
        Label(R.string.time_control_label)
        CompactTimeControlPicker(timeControl) { timeControl = it }
        SwitchRow(R.string.flip_board, flip) { flip = it }
        WideButton(R.string.start) { onStart(timeControl, flip) }
    }
}

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SyncSettings(context) }
    // Each switch writes through to SyncSettings; the tick re-reads them after a change.
    var tick by remember { mutableStateOf(0) }
    GlassScaffold(stringResource(R.string.menu_settings), onBack) {
        key(tick) {
            SwitchRow(R.string.setting_discovery, settings.discoveryEnabled) { settings.discoveryEnabled = it; tick++ }
            SwitchRow(R.string.setting_bluetooth, settings.bluetoothEnabled) { settings.bluetoothEnabled = it; tick++ }
            SwitchRow(R.string.setting_lan, settings.lanEnabled) { settings.lanEnabled = it; tick++ }
            SwitchRow(R.string.setting_relay, settings.relayEnabled) { settings.relayEnabled = it; tick++ }
        }
    }
}

@Composable
internal fun WideButton(text: Int, onClick: () -> Unit) {
    GlassButton(onClick, Modifier.fillMaxWidth()) { Text(stringResource(text)) }
}

@Composable
internal fun Label(text: Int) {
    Text(stringResource(text), color = Color.White)
}

@Composable
private fun SwitchRow(text: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(text), Modifier.weight(1f), color = Color.White)
        Switch(checked, onChange)
    }
}
