/*
 * Shared Compose building blocks: a dark scrolling page with a title row, translucent panels and
 * buttons built on the theme's glass modifier and panel border colour, a chip row for time
 * controls, a permission asker, a Base64 image decoder and the 8 by 8 board. The board draws
 * squares from a Board and reports taps as square indexes 0 to 63, leaving selection and move
 * logic to the caller. The permission helper keeps a rationale flag in Compose state and routes
 * both the dialog and the system result into the same latest onResult callback.
 */
package com.example.chessapp.ui.components

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.engine.Board
import com.example.chessapp.ui.theme.*

/** Dark page: back arrow (if [onBack]), title, scrolling column. */
@Composable
fun GlassScaffold(title: String, onBack: (() -> Unit)?, content: @Composable ColumnScope.() -> Unit) {
    // Scroll is applied before padding, so the 16 dp inset scrolls with the content; spacedBy puts
    // 12 dp between the title row and each child that content adds.
    Column(
        Modifier
            .fillMaxSize()
            .background(AppBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null onBack drops the arrow entirely, as the main menu does by passing null.
            if (onBack != null) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White)
                }
            }
            Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
        content()
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(UiCornerRadius)
    // The same shape drives the glass clip and the 1 dp border so their corners line up; padding
    // comes last, inside the border.
    Column(modifier.glass(shape).border(1.dp, PanelBorder, shape).padding(12.dp), content = content)
}

@Composable
fun GlassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Button(onClick, modifier, enabled, content = content)
}

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick, modifier, border = BorderStroke(1.dp, PanelBorder), content = content)
}

@Composable
fun GlassChip(selected: Boolean, onClick: () -> Unit, label: String) {
    FilterChip(selected, onClick, { Text(label) })
}

@Composable
fun CompactTimeControlPicker(selected: TimeControl, onSelect: (TimeControl) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per TimeControl entry, in declaration order; a chip shows as selected only when
        // it equals the given value, and a tap only reports its entry, so the caller must hold and
        // pass back the selection.
        TimeControl.entries.forEach { tc -> GlassChip(tc == selected, { onSelect(tc) }, tc.label) }
    }
}

/**
 * Returns a function that asks for [permissions]: at once [onResult] (true) when all are granted,
 * else a rationale dialog first, then the system request.
 */
@Composable
fun rememberPermissionRequester(
    permissions: Array<String>,
    rationaleTitle: String,
    rationaleText: String,
    onResult: (Boolean) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // Callbacks created earlier, such as the launcher's, still reach the newest onResult passed in
    // after recomposition.
    val currentOnResult by rememberUpdatedState(onResult)
    var showRationale by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // True only when every requested permission came back granted; a single denial reports
        // false.
        currentOnResult(it.values.all { granted -> granted })
    }
    if (showRationale) {
        // Back press, outside tap and Cancel all share this path: hide the dialog and report false
        // without asking the system.
        val dismiss = {
            showRationale = false
            currentOnResult(false)
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(rationaleTitle) },
            text = { Text(rationaleText) },
            confirmButton = {
                TextButton({
                    showRationale = false
                    // The dialog is hidden before launching so it does not stay up over the system
                    // prompt; the outcome arrives through the launcher callback above.
                    launcher.launch(permissions)
                }) { Text(stringResource(android.R.string.ok)) }
            },
            dismissButton = { TextButton(dismiss) { Text(stringResource(android.R.string.cancel)) } },
        )
    }
    return {
        val granted = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        // When everything is already granted, true is reported at once with no dialog; otherwise
        // only the flag is set, and the rationale dialog appears on the next composition.
        if (granted) currentOnResult(true) else showRationale = true
    }
}

/** Base64 JPEG/PNG to a bitmap; null when the data is bad. */
fun decodeChatImage(base64: String): Bitmap? = runCatching {
    // Base64.decode throws on malformed text and decodeByteArray returns null for bytes that are
    // not an image; runCatching turns the throw into null as well.
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}.getOrNull()

/** The board shared by the game and puzzle screens; [flipped] puts black at the bottom. */
@Composable
fun ChessBoard(board: Board, flipped: Boolean, selected: Int?, onSquareClick: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().aspectRatio(1f)) {
        for (row in 0 until 8) {
            Row(Modifier.weight(1f)) {
                for (col in 0 until 8) {
                    // Squares are numbered rank * 8 + file with a1 = 0. Unflipped, row 0 is rank 8
                    // read left to right (56 to 63); flipped, row 0 is rank 1 read right to left,
                    // so the top-left cell is 7 (h1).
                    val square = if (flipped) row * 8 + (7 - col) else (7 - row) * 8 + col
                    // An odd rank + file sum is light: a1 (0) is dark, while e2 (12, 1 + 4 = 5) is
                    // light.
                    val light = (square / 8 + square % 8) % 2 == 1
                    val fill = when {
                        // The selected square's highlight overrides its light or dark colour.
                        square == selected -> Color(0xFFE8C547)
                        light -> Color(0xFFEED8B5)
                        else -> Color(0xFFB58863)
                    }
                    Box(
                        Modifier.weight(1f).fillMaxSize().background(fill).clickable { onSquareClick(square) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Empty squares draw nothing; a piece is drawn as its symbol text.
                        board.pieceAt(square)?.let { Text(it.symbol, color = Color.Black, fontSize = 30.sp) }
                    }
                }
            }
        }
    }
}
