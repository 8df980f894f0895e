package com.example.chessapp.mesh

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// PLACEHOLDER: signatures only, to be written.
enum class MeshSource { BLUETOOTH, WIFI }

data class MeshPeer(val name: String, val source: MeshSource)

object MeshRegistry {
    val running: StateFlow<Boolean> = MutableStateFlow(false)
    val peers: StateFlow<List<MeshPeer>> = MutableStateFlow(emptyList())
}

class MeshService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {}
    }
}
