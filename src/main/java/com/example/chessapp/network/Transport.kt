package com.example.chessapp.network

import kotlinx.coroutines.CoroutineScope

// PLACEHOLDER: signatures only, to be written.
enum class TransportType { BLUETOOTH, LAN }

enum class TransportPreference { BLUETOOTH, LAN }

/** One line-based stream link to one peer. Callbacks run on an IO thread. */
interface Transport {
    val isConnected: Boolean
    var onConnected: (() -> Unit)?
    var onMessage: ((String) -> Unit)?
    fun startHost()
    fun connect(address: String)
    fun send(line: String)
    fun close()
}

class ConnectionManager(
    private val scope: CoroutineScope,
    private val transports: List<Transport>,
) : Transport {
    private var current: Transport = transports.first()
    fun setPreference(pref: TransportPreference) {}
    override val isConnected: Boolean get() = current.isConnected
    override var onConnected: (() -> Unit)? = null
    override var onMessage: ((String) -> Unit)? = null
    override fun startHost() = current.startHost()
    override fun connect(address: String) = current.connect(address)
    override fun send(line: String) = current.send(line)
    override fun close() = current.close()
}

object AppPermissions {
    val nearby: Array<String> = emptyArray()
    val meshCity: Array<String> = emptyArray()
}
