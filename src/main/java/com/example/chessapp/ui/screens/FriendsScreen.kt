/*
 * Shows the friends screen: first a "nearby" section driven by the mesh registry's running flag
 * and peer list, then the stored friend list with each friend's presence, then a detail dialog for
 * whichever friend was tapped. FriendsScreen owns all state: the friend list read once, a presence
 * tracker, a tick counter that forces presence to refresh, and the selected entry. Tapping a row
 * sets the selected entry, which opens FriendDetailDialog. Its chat button clears the selection
 * before handing the friend's id and name to the caller. formatDate is shared by the row and the
 * dialog.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.PanelBorder
import com.example.chessapp.ui.theme.PanelFill
import com.example.chessapp.ui.theme.UiCornerRadius
import com.example.chessapp.ui.theme.glass
import kotlinx.coroutines.delay
import java.text.DateFormat
import java.util.Date

/** Список друзей со статусами присутствия и устройствами mesh поблизости. */
@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onOpenChat: (friendId: String, friendName: String) -> Unit,
) {
    // The list is read once, on first composition, because remember has no keys; friends added to
    // FriendsStore while this screen stays composed are not shown until it is composed again.
    val list = remember { FriendsStore.list() }
    val ctx = LocalContext.current
    // One tracker per screen instance, built from the current context and kept across
    // recompositions.
    val tracker = remember { PresenceTracker(ctx) }
    // tick's value means nothing by itself; it only serves as a remember key below, so each
    // increment invalidates the cached presence values.
    var tick by remember { mutableStateOf(0) }
    // collectAsState subscribes to the registry flows, and every new emission of peers or running
    // recomposes this screen.
    val peers by MeshRegistry.peers.collectAsState()
    val meshRunning by MeshRegistry.running.collectAsState()
    // The effect starts once when the screen enters composition and is cancelled when it leaves;
    // delay is cancellable, so the endless loop stops then. After 30 s tick is 3, meaning presence
    // has been recomputed three times.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000)
            tick++
        }
    }
    // A null value means no dialog is shown; any non-null entry opens FriendDetailDialog below.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }
    GlassScaffold(title = stringResource(R.string.friends_title), onBack = onBack) {
        Text(
            text = stringResource(R.string.mesh_nearby_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // The branches are checked in order, so when mesh is not running the off-hint wins and no
        // peers are listed, even if the peer list is non-empty.
        when {
            !meshRunning -> Text(
                text = stringResource(R.string.mesh_off_hint),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            peers.isEmpty() -> Text(
                text = stringResource(R.string.mesh_searching),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            else -> peers.forEach { peer ->
                GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(
                        text = peer.name,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Only MeshSource.BLUETOOTH gets the Bluetooth label; every other source is
                    // labelled as Wi-Fi.
                    Text(
                        text = stringResource(
                            if (peer.source == MeshSource.BLUETOOTH) R.string.mesh_via_bluetooth
                            else R.string.mesh_via_wifi
                        ),
                        color = Color(0xFF7BE495),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // An empty store shows only the empty-state title and subtitle; the mesh section above is
        // still rendered.
        if (list.isEmpty()) {
            Text(
                text = stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            list.forEach { entry ->
                // Присутствие пересчитывается при смене tick (каждые 10 с).
                val presence = remember(entry.userId, tick) {
                    tracker.presenceOf(entry.userId)
                }
                // Each row's click lambda captures its own entry, so tapping a row selects exactly
                // that friend.
                FriendRow(
                    entry = entry,
                    presence = presence,
                    onClick = { selected = entry },
                )
            }
        }
    }
    // The dialog is placed outside the scaffold and appears whenever selected is non-null. Opening
    // a chat first sets selected to null, so the dialog is gone before navigation runs.
    selected?.let { entry ->
        FriendDetailDialog(
            entry = entry,
            onDismiss = { selected = null },
            onOpenChat = {
                selected = null
                onOpenChat(entry.userId, entry.name)
            },
        )
    }
}

/**
 * A clickable glass row showing an avatar, the name, an Elo-and-date line and a presence line. Its
 * text and colour come from presence.state, and OFFLINE also shows the formatted lastSeenAt.
 */
@Composable
private fun FriendRow(
    entry: FriendEntry,
    presence: Presence,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(UiCornerRadius)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape = shape)
            .border(1.dp, PanelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small 44 dp avatar, compared with 84 dp in the detail dialog.
        AvatarCircle(entry.avatarBase64, 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the avatar and the 12 dp spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = entry.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // Elo and last-played date fill one format string; a non-positive timestamp shows as a
            // dash (see formatDate).
            Text(
                text = stringResource(
                    R.string.friends_elo_and_date,
                    entry.elo,
                    formatDate(entry.lastPlayedMs),
                ),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Both vals must be assigned exactly once in every branch. The when must therefore
            // cover every PresenceState constant, and a new constant will not compile until a
            // branch is added here.
            val statusText: String
            val statusColor: Color
            when (presence.state) {
                PresenceState.ONLINE -> {
                    statusText = "🟢 В сети"
                    statusColor = Color(0xFF7BE495)
                }
                PresenceState.RECENT -> {
                    statusText = "🟡 Недавно был в сети"
                    statusColor = Color(0xFFFFD98F)
                }
                // Only the OFFLINE case reads lastSeenAt; ONLINE and RECENT use fixed text.
                PresenceState.OFFLINE -> {
                    statusText = "⚪ Последняя активность: ${
                        PresenceTracker.formatLastSeen(presence.lastSeenAt)
                    }"
                    statusColor = Color.White.copy(alpha = 0.5f)
                }
            }
            Text(
                text = statusText,
                color = statusColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A modal showing a 120 dp header (background photo or a PanelFill fallback, a dark overlay and a
 * centred avatar) above a glass body with name, Elo, last-played date and a chat button.
 * Dismissing calls onDismiss; the button calls onOpenChat.
 */
@Composable
private fun FriendDetailDialog(
    entry: FriendEntry,
    onDismiss: () -> Unit,
    onOpenChat: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(UiCornerRadius)
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, PanelBorder, shape),
        ) {
            // Шапка с фотофоном (или плашкой PanelFill как fallback) +
            // аватаром по центру.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Keyed on the base64 string, so decoding runs once per distinct value, not on
                // every recomposition. A missing background gives null and falls through to the
                // plain PanelFill box.
                val bgBitmap = remember(entry.backgroundBase64) {
                    entry.backgroundBase64?.let { decodeChatImage(it) }
                }
                // Box draws children in order, so the photo or fallback comes first, the 35% black
                // overlay next, and the avatar last on top.
                if (bgBitmap != null) {
                    Image(
                        bitmap = bgBitmap.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp),
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(120.dp)
                            .background(PanelFill),
                    )
                }
                // затемнение поверх фотки чтобы аватар читался
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
                // align(Center) overrides the Box's TopStart alignment for the avatar only.
                AvatarCircle(
                    entry.avatarBase64,
                    84.dp,
                    Modifier.align(Alignment.Center),
                )
            }
            // The body reuses the header's rounded shape for its glass effect, inside the outer
            // clip.
            Column(
                modifier = Modifier
                    .glass(shape = shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = entry.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = stringResource(R.string.friends_elo_value, entry.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = stringResource(
                        R.string.friends_last_played,
                        formatDate(entry.lastPlayedMs),
                    ),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // onOpenChat comes from FriendsScreen, which closes the dialog before navigating
                // to the chat.
                GlassOutlinedButton(
                    onClick = onOpenChat,
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        Icon(
                            imageVector = Icons.Default.Chat,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = stringResource(R.string.chat_open),
                            color = Color.White,
                        )
                    },
                )
            }
        }
    }
}

/**
 * Returns a dash for zero or negative millis, which marks "never played". Otherwise it returns the
 * short date style of the default locale, for example a positive timestamp in mid-March 2024
 * formats as a short numeric date.
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0L) return "—"
    // A new DateFormat is made on every call; DateFormat instances are not thread-safe, so none is
    // shared.
    val fmt = DateFormat.getDateInstance(DateFormat.SHORT)
    return fmt.format(Date(millis))
}
