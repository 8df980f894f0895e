/*
 * Links two devices over TCP on a fixed port and finds hosts on the local network through UDP
 * beacons. A host binds a server socket, beacons every second while the server is open, and closes
 * the server after its first accepted peer, which also ends the beacons. discoverPeers listens on
 * the beacon port and turns each well-formed beacon into a LanPeer.
 */
package com.example.chessapp.network

import android.content.Context
import com.example.chessapp.data.ProfileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.net.*

private const val PORT = 47653
private const val BEACON_PORT = 47654

data class LanPeer(val id: String, val name: String, val host: String)

/** TCP; a host beacons over UDP until its one peer arrives. */
class LanTransport(context: Context, scope: CoroutineScope) : LineTransport(scope) {
    private var listener: DatagramSocket? = null

    override fun startHost() = relink {
        val server = track(ServerSocket()).apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        // The chessapp.beaconHost system property can aim beacons at one address; otherwise they
        // go to the limited broadcast address.
        val to = InetSocketAddress(System.getProperty("chessapp.beaconHost", "255.255.255.255"), BEACON_PORT)
        io {
            DatagramSocket().apply { broadcast = true }.use {
                while (!server.isClosed) {
                    val b = "chessapp:$PORT:${ProfileStore.username}".toByteArray()
                    runCatching { it.send(DatagramPacket(b, b.size, to)) }
                    delay(1_000)
                }
            }
        }
        server.use { track(it.accept()) }.run { attach(inputStream, outputStream) }
    }

    // "host" or "host:port" (a LanPeer.id)
    override fun connect(address: String) = relink {
        track(Socket()).run {
            connect(InetSocketAddress(address.substringBefore(':'), address.substringAfter(':', "$PORT").toInt()), 5_000)
            attach(inputStream, outputStream)
        }
    }

    /** Reports all hosts heard, on IO, whenever that list changes. */
    fun discoverPeers(onPeers: (List<LanPeer>) -> Unit) {
        stopDiscovery()
        // mesh and connection screen may both listen
        val d = DatagramSocket(null).apply { reuseAddress = true }.also { listener = it }
        io {
            d.bind(InetSocketAddress(BEACON_PORT))
            val peers = mutableMapOf<String, LanPeer>()
            while (true) { // until stopDiscovery() closes d
                val p = DatagramPacket(ByteArray(512), 512).also(d::receive)
                // limit = 3 keeps any ':' inside the username in the name field.
                val f = String(p.data, 0, p.length).split(':', limit = 3)
                val host = p.address.hostAddress
                if (f.size < 3 || f[0] != "chessapp") continue
                val peer = LanPeer("$host:${f[1]}", f[2].ifBlank { host }, host)
                if (peers.put(peer.id, peer) != peer) onPeers(peers.values.toList())
            }
        }
    }

    fun stopDiscovery() { listener?.close(); listener = null }
}
