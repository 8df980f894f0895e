package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.ui.components.*
import com.example.chessapp.ui.theme.*
import kotlinx.coroutines.*

/**
 * One conversation. Sent messages are stored as CHAT changes addressed to the friend, which
 * SyncEngine hands on at the next connection; messages synced in show on the next refresh.
 */
@Composable
fun FriendChatScreen(friendUserId: String, friendUsername: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val db = remember { AppDatabase.get(context) }
    val me = ProfileStore.userId()
    val conversationId = listOf(me, friendUserId).sorted().joinToString(":")
    var messages by remember { mutableStateOf(db.chatMessages(conversationId)) }
    var text by remember { mutableStateOf("") }
    LaunchedEffect(conversationId) {
        while (true) {
            delay(3_000)
            messages = db.chatMessages(conversationId)
        }
    }
    GlassScaffold(stringResource(R.string.chat_title, friendUsername), onBack) {
        messages.forEach {
            GlassCard(Modifier.fillMaxWidth()) {
                Text(if (it.userId == me) stringResource(R.string.chat_you) else friendUsername, color = Color.Gray)
                Text(it.payload, color = Color.White)
            }
        }
        OutlinedTextField(
            text,
            { text = it },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.chat_message)) },
            colors = whiteOutlinedTextFieldColors(),
        )
        GlassButton(
            {
                val change = Change.create(
                    DeviceIdentity.deviceId(context),
                    me,
                    ChangeType.CHAT,
                    text.trim(),
                    System.currentTimeMillis(),
                    friendUserId,
                    conversationId,
                )
                db.insertChange(change, visibleHere = true)
                text = ""
                messages = db.chatMessages(conversationId)
            },
            Modifier.fillMaxWidth(),
            text.isNotBlank(),
        ) { Text(stringResource(R.string.chat_send)) }
    }
}
