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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.ui.components.*
import com.example.chessapp.ui.theme.*
import java.io.ByteArrayOutputStream

@Composable
fun AccountScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var name by remember { mutableStateOf(ProfileStore.username) }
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
        OutlinedTextField(
            name,
            { name = it },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.account_username)) },
            colors = whiteOutlinedTextFieldColors(),
        )
        if (blank) Text(stringResource(R.string.account_name_blank), color = Color(0xFFFFC46B))
        WideButton(R.string.account_save) {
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
    val bitmap = remember(base64) { base64?.let { decodeChatImage(it) } }
    val circle = modifier.size(size).clip(CircleShape)
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), null, circle, contentScale = ContentScale.Crop)
    } else {
        Box(circle.background(Accent))
    }
}

/** Scales a picked image down to [maxSide] and stores it as Base64 JPEG; null when unreadable. */
private fun encodeImage(context: Context, uri: Uri?, maxSide: Int): String? = runCatching {
    val source = context.contentResolver.openInputStream(uri!!).use { BitmapFactory.decodeStream(it) }
    val scale = minOf(1f, maxSide.toFloat() / maxOf(source.width, source.height))
    val scaled = Bitmap.createScaledBitmap(
        source,
        (source.width * scale).toInt().coerceAtLeast(1),
        (source.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    val out = ByteArrayOutputStream()
    scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
    Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()
