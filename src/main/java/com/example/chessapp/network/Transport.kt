/*
 * Defines a line-based link to one peer and a shared implementation of it. LineTransport runs each
 * host or connect attempt as one IO coroutine after closing the previous link, records sockets so
 * close can abort blocking calls, and in attach passes incoming lines to onMessage while a single
 * writer drains the outbox. ConnectionManager presents several transports as one, forwarding calls
 * and events for the selected one only. AppPermissions lists the runtime permissions for Bluetooth
 * and mesh use, chosen by API level.
 */
package com.example.chessapp.network

import android.Manifest.permission.*
import android.os.Build.VERSION.SDK_INT
import kotlinx.coroutines.*
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.channels.Channel
import java.io.InputStream
import java.io.OutputStream

enum class TransportType { BLUETOOTH, LAN }

enum class TransportPreference { BLUETOOTH, LAN }

/** A line link to one peer; callbacks run on IO. */
interface Transport {
    val isConnected: Boolean
    var onConnected: (() -> Unit)?
    var onMessage: ((String) -> Unit)?
    fun startHost()
    fun connect(address: String)
    fun send(line: String)
    fun close()
}

// Failures drop the link, never crash.
abstract class LineTransport(private val scope: CoroutineScope) : Transport {
    private val open = mutableSetOf<AutoCloseable>()
    @Volatile private var outbox: Channel<String>? = null
    override val isConnected get() = outbox != null
    override var onConnected: (() -> Unit)? = null
    override var onMessage: ((String) -> Unit)? = null

    /**
     * Any exception in block ends the coroutine silently.
     */
    protected fun io(block: suspend () -> Unit) = scope.launch(IO) { runCatching { block() } }

    protected fun relink(block: suspend () -> Unit) = close().also { io(block) }

    protected fun <T : AutoCloseable> track(c: T) = c.also { synchronized(open) { open += it } }

    // One writer keeps lines ordered, off main.
    protected fun attach(input: InputStream, output: OutputStream) {
        val box = Channel<String>(Channel.UNLIMITED).also { outbox = it }
        io { output.writer().use { for (l in box) it.run { write("$l\n"); flush() } } }
        runCatching {
            onConnected?.invoke()
            input.bufferedReader().forEachLine { onMessage?.invoke(it) }
        }
        box.close()
        // Clears outbox only if no newer link has replaced it meanwhile.
        if (outbox === box) outbox = null
    }

    override fun send(line: String) { outbox?.trySend(line) }

    override fun close() {
        outbox?.close()
        outbox = null
        // Closing the tracked sockets unblocks a pending accept or read, which ends attach.
        synchronized(open) { open.onEach { runCatching { it.close() } }.clear() }
    }
}

class ConnectionManager(scope: CoroutineScope, private val transports: List<Transport>) : Transport {
    private var current = transports.first()
    override var onConnected: (() -> Unit)? = null
    override var onMessage: ((String) -> Unit)? = null

    init {
        // Only the picked one's events pass.
        for (t in transports) {
            t.onConnected = { if (t === current) onConnected?.invoke() }
            t.onMessage = { if (t === current) onMessage?.invoke(it) }
        }
    }

    fun setPreference(pref: TransportPreference) {
        // Picks the first LanTransport for LAN, otherwise the first other transport; with no match
        // the current one stays.
        current = transports.find { (it is LanTransport) == (pref == TransportPreference.LAN) } ?: current
    }

    override val isConnected get() = current.isConnected
    override fun startHost() = current.startHost()
    override fun connect(address: String) = current.connect(address)
    override fun send(line: String) = current.send(line)
    override fun close() = current.close()
}

object AppPermissions {
    val nearby = if (SDK_INT < 31) arrayOf(ACCESS_FINE_LOCATION) else arrayOf(
        BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE,
    )
    /**
     * The set removes the duplicate location permission below API 31.
     */
    val mesh = setOf(*nearby, if (SDK_INT < 33) ACCESS_FINE_LOCATION else NEARBY_WIFI_DEVICES).toTypedArray()
}
