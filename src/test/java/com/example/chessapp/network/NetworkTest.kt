/*
 * Runs the networking code under Robolectric in three cases: a LAN game between two view models in
 * one process, with chat sync carried over the game link; Bluetooth discovery fed a found-device
 * broadcast; and the mesh service reporting peers to a registry. Callbacks are posted to the main
 * looper, so the tests wait through until, which drains that looper between short sleeps. Each LAN
 * transport is recorded and closed after every test.
 */
package com.example.chessapp.network

import android.bluetooth.*
import android.content.*
import com.example.chessapp.clock.TimeControl.BLITZ_5_0
import com.example.chessapp.data.*
import com.example.chessapp.data.local.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.mesh.*
import com.example.chessapp.settings.*
import com.example.chessapp.sync.*
import com.example.chessapp.viewmodel.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.shadows.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    // Both stores are initialised with the application before any test reads the profile or the
    // friends list.
    private val app = RuntimeEnvironment.getApplication().also { ProfileStore.init(it); FriendsStore.init(it) }
    private val scope = MainScope()
    private val lans = ArrayList<LanTransport>()
    private fun lan() = LanTransport(app, scope).also { lans += it }
    private fun until(done: () -> Boolean) {
        // Up to 100 rounds of draining the main looper and sleeping 50 ms, about five seconds,
        // before the final check.
        repeat(100) { if (!done()) ShadowLooper.idleMainLooper().also { Thread.sleep(50) } }
        assertTrue(done())
    }

    @After // fixed ports
    fun free() = lans.forEach { it.close(); it.stopDiscovery() }

    @Test
    fun lanGameAndSync() {
        val host = GameViewModel()
        host.startVsPlayerNetwork(ConnectionManager(scope, listOf(lan())), WHITE, BLITZ_5_0, true)
        SyncCoordinator(app, host, CoroutineScope(SupervisorJob())).start() // as the app: off main
        val ids = LinkedBlockingQueue<Any>()
        lan().discoverPeers { ids.add(it.map(LanPeer::id)) }
        // The host's loopback address and the LAN port it listens on.
        val id = "127.0.0.1:47653"
        // Discovery reports a list of peer ids, and polling waits up to five seconds for the first
        // report.
        assertEquals(listOf(id), ids.poll(5, TimeUnit.SECONDS))
        val guest = GameViewModel()
        val link = ConnectionManager(scope, listOf(BleTransport(app, scope), lan()))
        link.setPreference(TransportPreference.LAN)
        val db = AppDatabase.get(app)
        val guestDb = AppDatabase(app, "guest.db")
        // The guest's sync frames travel as JSON over the game link through the view model, and
        // incoming frames are parsed back into the engine.
        val engine = SyncEngine(guestDb, "guest-device", "guest", { true }, {}, { guest.sendSyncFrame(it.toJson()) })
        guest.onSyncFrame = { SyncFrame.fromJson(it)?.let(engine::onFrame) }
        // Each side holds one chat in conversation c, so both databases hold two chats once sync
        // has run.
        engine.recordLocal(ChangeType.CHAT, "hi host", 1, ProfileStore.userId(), "c")
        db.insertChange(Change.create("d", "me", ChangeType.CHAT, "hi guest", 1, "guest", "c"), true)
        guest.startVsPlayerNetwork(link, BLACK, BLITZ_5_0, false, id)
        until { host.opponentName != null && guest.opponentName != null }
        // Host and guest share this process's ProfileStore, so the single friend saved carries the
        // local user id.
        assertEquals(ProfileStore.userId(), FriendsStore.list().single().userId)
        engine.startSession()
        // Squares count from a1 as 0: 12 is e2, 28 is e4, 52 is e7 and 36 is e5.
        host.onSquareClick(12)
        host.onSquareClick(28) // e2e4
        until { guest.board.pieceAt(28) != null }
        guest.onSquareClick(52)
        guest.onSquareClick(36) // e7e5
        until { host.board.pieceAt(36) != null }
        link.send("""{"t":"move","uci":"d7d5"}""") // out of turn: ignored
        // Waiting on the chat sync after the stray move gives the host time to receive it before
        // d5 is checked.
        until { listOf(db, guestDb).all { it.chatMessages("c").size == 2 } }
        assertNull(host.board.pieceAt(35))
    }

    @Test
    fun bluetoothScan() {
        val mac = "00:11:22:33:44:55" // unnamed: listed by address
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(mac)
        // Starts as a non-list, so the check fails until discovery reports.
        var players: Any = 0
        BleTransport(app, scope).discoverNearby { players = it }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        until { players == listOf(NearbyPlayer(mac, mac)) }
    }

    @Test
    fun meshService() {
        SyncSettings(app).lanEnabled = true
        lan().startHost()
        val service = Robolectric.setupService(MeshService::class.java)
        // Renders the registry's peer sources and running flag as one string, such as "[WIFI]
        // true" while one LAN peer is known.
        val state = { MeshRegistry.run { "${peers.value.map { it.source }} ${running.value}" } }
        until { state() == "[WIFI] true" }
        // Destroying the service must empty the peer list and mark the service as stopped.
        service.onDestroy()
        assertEquals("[] false", state())
    }
}
