package com.example.chessapp.network

import android.Manifest.permission
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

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

/** The line link both transports share; failures drop the link, never crash. */
abstract class LineTransport(private val scope: CoroutineScope) : Transport {
    private val open = mutableSetOf<Closeable>() // what close() must abort
    @Volatile private var outbox: Channel<String>? = null
    override val isConnected get() = outbox != null
    override var onConnected: (() -> Unit)? = null
    override var onMessage: ((String) -> Unit)? = null

    protected fun io(block: suspend () -> Unit) =
        scope.launch(Dispatchers.IO) { runCatching { block() } }

    protected fun relink(block: suspend () -> Unit) = close().also { io(block) }

    protected fun <T : Closeable> track(c: T): T = c.also { synchronized(open) { open += it } }

    /** Serves a connected stream, on an IO thread, until it ends. */
    protected fun attach(input: InputStream, output: OutputStream, link: Closeable) {
        val box = Channel<String>(Channel.UNLIMITED).also { outbox = it }
        // One writer keeps lines in order and off the main thread.
        io { link.use { for (l in box) output.run { write("$l\n".toByteArray()); flush() } } }
        runCatching {
            onConnected?.invoke()
            input.bufferedReader().forEachLine { onMessage?.invoke(it) }
        }
        box.close()
        if (outbox === box) outbox = null
    }

    override fun send(line: String) { outbox?.trySend(line) }

    override fun close() {
        outbox?.close()
        outbox = null
        synchronized(open) { open.onEach { runCatching { it.close() } }.clear() }
    }
}

class ConnectionManager(
    scope: CoroutineScope,
    private val transports: List<Transport>,
) : Transport {
    private var current = transports.first()
    override var onConnected: (() -> Unit)? = null
    override var onMessage: ((String) -> Unit)? = null

    init {
        // Only the picked transport's events reach the caller.
        transports.forEach { t ->
            t.onConnected = { if (t === current) onConnected?.invoke() }
            t.onMessage = { if (t === current) onMessage?.invoke(it) }
        }
    }

    fun setPreference(pref: TransportPreference) {
        val lan = pref == TransportPreference.LAN
        current = transports.firstOrNull { (it is LanTransport) == lan } ?: current
    }

    override val isConnected get() = current.isConnected
    override fun startHost() = current.startHost()
    override fun connect(address: String) = current.connect(address)
    override fun send(line: String) = current.send(line)
    override fun close() = current.close()
}

object AppPermissions {
    private val sdk = Build.VERSION.SDK_INT
    val nearby = if (sdk < 31) arrayOf(permission.ACCESS_FINE_LOCATION) else arrayOf(
        permission.BLUETOOTH_SCAN, permission.BLUETOOTH_CONNECT, permission.BLUETOOTH_ADVERTISE,
    )
    val meshCity = setOf(
        *nearby, if (sdk < 33) permission.ACCESS_FINE_LOCATION else permission.NEARBY_WIFI_DEVICES,
    ).toTypedArray()
}
