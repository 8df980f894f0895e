package com.example.chessapp.network

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// PLACEHOLDER: signatures only, to be written.
data class LanPeer(val id: String, val name: String, val host: String)

class LanTransport(context: Context, scope: CoroutineScope) : Transport {
    override val isConnected: Boolean get() = false
    override var onConnected: (() -> Unit)? = null
    override var onMessage: ((String) -> Unit)? = null
    override fun startHost() {}
    override fun connect(address: String) {}
    override fun send(line: String) {}
    override fun close() {}
    fun discoverPeers(onPeers: (List<LanPeer>) -> Unit) {}
    fun stopDiscovery() {}
}
