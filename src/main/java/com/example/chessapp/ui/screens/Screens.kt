/*
 * Full-screen Compose pages of the app: the menu and setup pages gather choices in local state and
 * hand them to caller callbacks, while the game and puzzle pages read everything from a shared
 * GameViewModel and send board taps back to it. The settings page writes switches through to
 * SyncSettings, and the account page stores the name and pictures in ProfileStore. The chat page
 * writes messages as CHAT changes to the local database and re-reads them on a timer. Every page
 * is wrapped in GlassScaffold and built from small private helpers for buttons, labels, fields and
 * switch rows.
 */
package com.example.chessapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.*
import com.example.chessapp.R
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.*
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.ui.components.*
import com.example.chessapp.ui.theme.*
import com.example.chessapp.viewmodel.GameViewModel
import com.example.chessapp.viewmodel.StatusKind
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.delay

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
        // Continue appears only while the view model holds a non-puzzle game (hasGame).
        if (viewModel.hasGame) WideButton(R.string.menu_continue, onContinueGame)
        WideButton(R.string.menu_vs_ai, onVsAi)
        WideButton(R.string.menu_vs_ai_setup, onVsAiSetup)
        WideButton(R.string.menu_puzzle, onPuzzle)
        WideButton(R.string.menu_two_players, onPlayerMode)
        WideButton(R.string.friends_title, onFriends)
        WideButton(R.string.menu_account, onAccount)
        WideButton(R.string.menu_settings, onSettings)
    }
}

@Composable
fun VsAiSetupScreen(onBack: () -> Unit, onStart: (AiDifficulty, PieceColor, TimeControl) -> Unit) {
    // Defaults are medium, white and rapid 10+0; the choices live only in this screen until Start
    // passes them on.
    var difficulty by remember { mutableStateOf(AiDifficulty.MEDIUM) }
    var color by remember { mutableStateOf(PieceColor.WHITE) }
    var timeControl by remember { mutableStateOf(TimeControl.RAPID_10_0) }
    // Labels are picked by AiDifficulty ordinal, so this list must follow the enum's entry order
    // with one label per entry.
    val names = listOf(R.string.diff_easy, R.string.diff_medium, R.string.diff_hard)
    GlassScaffold(stringResource(R.string.menu_vs_ai_setup), onBack) {
        Label(R.string.difficulty_label)
        Row {
            AiDifficulty.entries.forEach {
                GlassChip(it == difficulty, { difficulty = it }, stringResource(names[it.ordinal]))
            }
        }
        Label(R.string.color_label)
        Row { PieceColor.entries.forEach { GlassChip(it == color, { color = it }, colorName(it)) } }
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
        // Flip only records the choice; GameViewModel uses it to turn the board on black's turns.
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
        // Each pair holds a label and a mutable property reference, so one SwitchRow shape reads
        // with get() and writes with set() for all four settings.
        val switches = listOf(
            R.string.setting_discovery to settings::discoveryEnabled,
            R.string.nearby_label to settings::bluetoothEnabled,
            R.string.lan_label to settings::lanEnabled,
            R.string.setting_relay to settings::relayEnabled,
        )
        // Changing the key discards and rebuilds the rows inside it, which forces every get() to
        // run again.
        key(tick) {
            switches.forEach { (text, value) ->
                SwitchRow(text, value.get()) {
                    value.set(it)
                    tick++
                }
            }
        }
    }
}

@Composable
private fun WideButton(text: Int, onClick: () -> Unit) {
    // text is a string resource id resolved here; every menu entry is a full-width filled button.
    GlassButton(onClick, Modifier.fillMaxWidth()) { Text(stringResource(text)) }
}

@Composable
private fun Label(text: Int) {
    Text(stringResource(text), color = Color.White)
}

@Composable
private fun WhiteField(value: String, onChange: (String) -> Unit, label: Int) {
    OutlinedTextField(
        value,
        onChange,
        Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        colors = whiteOutlinedTextFieldColors(),
    )
}

@Composable
private fun SwitchRow(text: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) takes the spare width, pushing the switch to the row's right edge.
        Text(stringResource(text), Modifier.weight(1f), color = Color.White)
        Switch(checked, onChange)
    }
}

@Composable
fun GameScreen(viewModel: GameViewModel, onBack: () -> Unit) {
    GlassScaffold(stringResource(R.string.game_title), onBack) {
        viewModel.opponentName?.let { Text(stringResource(R.string.vs_opponent, it), color = Color.White) }
        // The bottom side follows the board's flip; the opponent's clock sits above the board and
        // the bottom side's clock below it.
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
    // 0 when no puzzle is loaded, which also makes Next ask for puzzle 1.
    val id = viewModel.puzzle?.id ?: 0
    GlassScaffold(stringResource(R.string.puzzle_title, id), onBack) {
        ChessBoard(viewModel.board, viewModel.flipped, viewModel.selected, viewModel::onSquareClick)
        StatusText(viewModel)
        // Next asks for id + 1 and wraps to puzzle 1 when the repository has no such id; if
        // neither exists, the tap does nothing.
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
    // Rounds up to whole seconds: 61 001 ms shows 1:02, 60 000 ms shows 1:00 and 1 ms still shows
    // 0:01, so 0:00 appears only at zero.
    val seconds = (viewModel.remainingMs(color) + 999) / 1000
    Text("${colorName(color)}  %d:%02d".format(seconds / 60, seconds % 60), color = Color.White)
}

@Composable
private fun StatusText(viewModel: GameViewModel) {
    // Every StatusKind maps to one string, and each receives the side name as its format argument.
    val text = when (viewModel.status) {
        StatusKind.TURN -> R.string.status_turn
        StatusKind.CHECK -> R.string.status_check
        StatusKind.CHECKMATE -> R.string.status_mate
        StatusKind.STALEMATE -> R.string.status_stalemate
        StatusKind.TIME -> R.string.status_time
        StatusKind.WAITING -> R.string.status_waiting
        StatusKind.WRONG -> R.string.status_wrong
        StatusKind.SOLVED -> R.string.status_solved
    }
    // The side named: to move, or on mate the winner (on time the side to move has lost).
    val side = viewModel.board.sideToMove.let { if (viewModel.status == StatusKind.CHECKMATE) it.opposite else it }
    Text(stringResource(text, colorName(side)), color = Color.White)
}

@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Starts from the stored name; edits stay local until Save.
    var name by remember { mutableStateOf(ProfileStore.username) }
    // Changed only by Save, so the warning appears after a blank save and clears after the next
    // non-blank one.
    var blank by remember { mutableStateOf(false) }
    var avatar by remember { mutableStateOf(ProfileStore.avatarBase64) }
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        encodeImage(context, uri, 256)?.let {
            ProfileStore.avatarBase64 = it
            avatar = it
        }
    }
    val pickBackground = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        encodeImage(context, uri, 720)?.let { ProfileStore.backgroundBase64 = it }
    }
    GlassScaffold(stringResource(R.string.menu_account), onBack) {
        AvatarCircle(avatar, 84.dp)
        Text(stringResource(R.string.account_user_id, ProfileStore.userId()), color = Color.White)
        Text(stringResource(R.string.friends_elo_value, ProfileStore.elo), color = Color.White)
        WhiteField(name, { name = it }, R.string.account_username)
        if (blank) Text(stringResource(R.string.account_name_blank), color = Color(0xFFFFC46B))
        WideButton(R.string.account_save) {
            // Empty or whitespace-only names are refused; others are saved trimmed, so "  Magnus "
            // is stored as "Magnus".
            blank = name.isBlank()
            if (!blank) ProfileStore.username = name.trim()
        }
        WideButton(R.string.account_pick_avatar) { pickAvatar.launch("image/*") }
        WideButton(R.string.account_pick_background) { pickBackground.launch("image/*") }
    }
}

/** The decoded image clipped to a circle, else a plain filled circle. */
@Composable
fun AvatarCircle(base64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Decoding is remembered per string, so recompositions with the same Base64 do not decode
    // again; an undecodable string falls back to the plain circle.
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    // Sizing and clipping happen before either branch, so the image and the fallback are cut to
    // the same circle.
    val circle = modifier.size(size).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), null, circle, contentScale = ContentScale.Crop)
    } else {
        Box(circle.background(Accent))
    }
}

/** Scales a picked image down to [maxSide] and stores it as Base64 JPEG; null when unreadable. */
private fun encodeImage(context: Context, uri: Uri?, maxSide: Int): String? = runCatching {
    // A null uri, which the picker gives when nothing is chosen, fails the !! and, like an
    // unreadable stream, yields null through runCatching.
    val source = context.contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }
    // The image is only ever shrunk: 4000 x 3000 with maxSide 256 gives scale 0.064 and 256 x 192,
    // while a 200 x 100 image keeps scale 1.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(source.width, source.height))
    // max(1, ...) keeps very thin images at least one pixel wide: 4000 x 10 at maxSide 256 becomes
    // 256 x 1.
    val (width, height) = listOf(source.width, source.height).map { max(1, (it * scale).toInt()) }
    val scaled = Bitmap.createScaledBitmap(source, width, height, true)
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
    // NO_WRAP produces the Base64 text as a single line with no line breaks.
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

/** Sent messages are CHAT changes to the friend; SyncEngine hands them on when linked. */
@Composable
fun FriendChatScreen(friendUserId: String, friendUsername: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.get(context) }
    val me = ProfileStore.userId()
    // The two ids are sorted before joining, so both ends of a chat derive the same id: "alice"
    // and "zed" give "alice:zed" whichever user opens it.
    val conversationId = listOf(me, friendUserId).sorted().joinToString(":")
    // This initial read is replaced by the polling loop below and after each Send.
    var messages by remember { mutableStateOf(db.chatMessages(conversationId)) }
    var text by remember { mutableStateOf("") }
    // Messages synced in show on the next refresh.
    LaunchedEffect(conversationId) {
        // The loop reads the database every 3 s until the effect leaves composition or the
        // conversation id changes.
        while (true) {
            delay(3_000)
            messages = db.chatMessages(conversationId)
        }
    }
    GlassScaffold(stringResource(R.string.chat_title, friendUsername), onBack) {
        messages.forEach {
            GlassCard(Modifier.fillMaxWidth()) {
                // The sender is told apart only by userId; any other author is labelled with the
                // friend's name.
                Text(if (it.userId == me) stringResource(R.string.chat_you) else friendUsername, color = Color.Gray)
                Text(it.payload, color = Color.White)
            }
        }
        WhiteField(text, { text = it }, R.string.chat_message)
        GlassButton(
            {
                val now = System.currentTimeMillis()
                val deviceId = DeviceIdentity.deviceId(context)
                // The message text is trimmed, and the list is re-read straight after the insert
                // so the sent message shows without waiting for the poll.
                db.insertChange(
                    Change.create(deviceId, me, ChangeType.CHAT, text.trim(), now, friendUserId, conversationId),
                    visibleHere = true,
                )
                // Clearing the field also disables Send, because the button is enabled only for
                // non-blank text.
                text = ""
                messages = db.chatMessages(conversationId)
            },
            Modifier.fillMaxWidth(),
            text.isNotBlank(),
        ) { Text(stringResource(R.string.chat_send)) }
    }
}
