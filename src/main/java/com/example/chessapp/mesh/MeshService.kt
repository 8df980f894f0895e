/*
 * Runs peer discovery as an Android service and publishes what it finds through MeshRegistry, a
 * process-wide pair of state flows. onCreate marks the mesh running and, as SyncSettings allow,
 * starts Bluetooth and LAN discovery, whose callbacks each replace their own source's peers
 * through show. onDestroy stops both sources and clears the flows.
 */
package com.example.chessapp.mesh

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanTransport
import com.example.chessapp.settings.SyncSettings
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow

enum class MeshSource { BLUETOOTH, WIFI }

data class MeshPeer(val name: String, val source: MeshSource)

object MeshRegistry {
    val running = MutableStateFlow(false)
    val peers = MutableStateFlow<List<MeshPeer>>(emptyList())
}

class MeshService : Service() {
    /**
     * Lazy, so the Bluetooth adapter is looked up only on first use.
     */
    private val ble by lazy { BleTransport(this, MainScope()) }
    private val lan = LanTransport(this, MainScope())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        MeshRegistry.running.value = true
        SyncSettings(this).run {
            if (!discoveryEnabled) return
            if (bluetoothEnabled) ble.discoverNearby { show(MeshSource.BLUETOOTH, it.map { p -> p.name }) }
            if (lanEnabled) lan.discoverPeers { show(MeshSource.WIFI, it.map { p -> p.name }) }
        }
    }

    // Sources call from their own threads.
    @Synchronized private fun show(source: MeshSource, names: List<String>) = with(MeshRegistry) {
        // Replaces only this source's entries; a callback arriving after onDestroy cleared running
        // is dropped, as both methods hold the same lock.
        if (running.value) peers.value = peers.value.filter { it.source != source } + names.map { MeshPeer(it, source) }
    }

    @Synchronized override fun onDestroy() {
        ble.stopDiscovery()
        lan.stopDiscovery()
        with(MeshRegistry) { peers.value = emptyList(); running.value = false }
        super.onDestroy()
    }

    companion object {
        fun start(context: Context) { context.startService(Intent(context, MeshService::class.java)) }
    }
}
