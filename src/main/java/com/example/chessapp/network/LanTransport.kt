package com.example.chessapp.network

import android.content.Context
import com.example.chessapp.data.ProfileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

private const val PORT = 47653
private const val BEACON_PORT = 47654

data class LanPeer(val id: String, val name: String, val host: String)

/** TCP on [PORT]; a host beacons over UDP until its one peer arrives. */
class LanTransport(context: Context, scope: CoroutineScope) : LineTransport(scope) {
    private var listener: DatagramSocket? = null

    override fun startHost() = relink {
        val server = track(ServerSocket()).apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        // Tests set 127.0.0.1.
        val to = InetAddress.getByName(System.getProperty("chessapp.beaconHost", "255.255.255.255"))
        io {
            DatagramSocket().use { d ->
                d.broadcast = true
                while (!server.isClosed) {
                    val b = "chessapp:$PORT:${ProfileStore.username}".toByteArray()
                    runCatching { d.send(DatagramPacket(b, b.size, to, BEACON_PORT)) }
                    delay(1_000)
                }
            }
        }
        val peer = server.use { track(it.accept()) }
        attach(peer.getInputStream(), peer.getOutputStream(), peer)
    }

    // "host" or "host:port" (a LanPeer.id)
    override fun connect(address: String) = relink {
        val s = track(Socket())
        val port = address.substringAfter(':', "$PORT").toInt()
        s.connect(InetSocketAddress(address.substringBefore(':'), port), 5_000)
        attach(s.getInputStream(), s.getOutputStream(), s)
    }

    /** Calls [onPeers] (on IO) with all hosts heard whenever that list changes. */
    fun discoverPeers(onPeers: (List<LanPeer>) -> Unit) {
        stopDiscovery()
        val d = DatagramSocket(null).also { listener = it }
        // mesh and connection screen may listen at once
        d.reuseAddress = true
        io {
            d.bind(InetSocketAddress(BEACON_PORT))
            val peers = mutableMapOf<String, LanPeer>()
            while (true) { // until stopDiscovery() closes the socket
                val p = DatagramPacket(ByteArray(512), 512)
                d.receive(p)
                val f = String(p.data, 0, p.length).split(':', limit = 3)
                val host = p.address.hostAddress
                if (f.size < 3 || f[0] != "chessapp") continue
                val peer = LanPeer("$host:${f[1]}", f[2].ifBlank { host }, host)
                if (peers.put(peer.id, peer) != peer) onPeers(peers.values.toList())
            }
        }
    }

    fun stopDiscovery() {
        listener?.close()
        listener = null
    }
}
