package com.example.chessapp.sync

import android.content.Context
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Connects one [SyncEngine] to the [GameViewModel]: sync frames are sent and received
 * through the ViewModel's connection, and a new sync session starts each time the link
 * goes from disconnected to connected.
 */
class SyncCoordinator(
    context: Context,
    private val viewModel: GameViewModel,
    private val scope: CoroutineScope
) {
    private val db = AppDatabase.get(context)
    private val settings = SyncSettings(context)

    private val engine = SyncEngine(
        db = db,
        selfDeviceId = DeviceIdentity.deviceId(context),
        selfUserId = ProfileStore.userId(),
        relayEnabled = { settings.relayEnabled },
        onApply = { /* no extra handling needed here */ },
        sendFrame = { frame -> viewModel.sendSyncFrame(frame.toJson()) }
    )

    private var sessionStarted = false

    fun start() {
        // Frames that fail to parse, or parse to null, are dropped without any reply.
        viewModel.onSyncFrame = { raw ->
            try {
                val frame = SyncFrame.fromJson(raw)
                if (frame != null) engine.onFrame(frame)
            } catch (_: Exception) {
            }
        }
        // Poll the connection state once a second and start a fresh sync session
        // whenever the link (re)connects.
        scope.launch {
            // Runs until the scope is cancelled.
            while (true) {
                val nowConnected = viewModel.isConnected()
                // Edge trigger: one startSession per connected stretch; the flag resets on
                // disconnect so the next connect sends a new Hello.
                if (nowConnected && !sessionStarted) {
                    sessionStarted = true
                    engine.startSession()
                } else if (!nowConnected && sessionStarted) {
                    sessionStarted = false
                }
                // A drop and reconnect within one polling interval is not seen, so no new Hello is
                // sent for it.
                delay(1_000)
            }
        }
    }
}
