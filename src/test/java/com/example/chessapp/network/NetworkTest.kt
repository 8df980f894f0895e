package com.example.chessapp.network

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.ChangeType
import com.example.chessapp.sync.SyncCoordinator
import com.example.chessapp.sync.SyncEngine
import com.example.chessapp.sync.SyncFrame
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val app = RuntimeEnvironment.getApplication().also {
        ProfileStore.init(it)
        FriendsStore.init(it)
    }
    private val scope = MainScope()
    private val lans = mutableListOf<LanTransport>()
    private fun lan() = LanTransport(app, scope).also { lans += it }

    @After // fixed ports
    fun free() = lans.forEach { it.close(); it.stopDiscovery() }

    private fun until(done: () -> Boolean) = repeat(100) {
        if (!done()) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(50) }
    }.also { assertTrue(done()) }

    private fun GameViewModel.move(from: Int, to: Int) = onSquareClick(from).also { onSquareClick(to) }

    /** Host and join a game through ConnectionManagers over LAN, then sync over the same link. */
    @Test
    fun lanGameAndSync() {
        val host = GameViewModel()
        host.startVsPlayerNetwork(ConnectionManager(scope, listOf(lan())), PieceColor.WHITE, TimeControl.BLITZ_5_0, true)
        SyncCoordinator(app, host, CoroutineScope(SupervisorJob())).start() // as AppNavHost: off the main thread
        val peers = LinkedBlockingQueue<List<LanPeer>>()
        lan().discoverPeers { peers += it }
        val id = peers.poll(5, SECONDS)!!.single().id
        assertEquals("127.0.0.1:47653", id)
        val guest = GameViewModel()
        val link = ConnectionManager(scope, listOf(BleTransport(app, scope), lan()))
        link.setPreference(TransportPreference.LAN)
        val guestDb = AppDatabase(app, "guest.db")
        val engine = SyncEngine(guestDb, "guest-device", "guest", { true }, {}, { guest.sendSyncFrame(it.toJson()) })
        guest.onSyncFrame = { SyncFrame.fromJson(it)?.let(engine::onFrame) }
        engine.recordLocal(ChangeType.CHAT, "hi host", 1, ProfileStore.userId(), "c")
        AppDatabase.get(app).insertChange(Change.create("d", "me", ChangeType.CHAT, "hi guest", 1, "guest", "c"), true)
        guest.startVsPlayerNetwork(link, PieceColor.BLACK, TimeControl.BLITZ_5_0, false, id)
        until { host.opponentName != null && guest.opponentName != null }
        assertEquals(ProfileStore.userId(), FriendsStore.list().single().userId)
        engine.startSession()
        host.move(12, 28) // e2e4
        until { guest.board.pieceAt(28) != null }
        guest.move(52, 36) // e7e5
        until { host.board.pieceAt(36) != null }
        link.send("""{"t":"move","uci":"d7d5"}""") // not the guest's turn: ignored
        until { guestDb.chatMessages("c").size == 2 && AppDatabase.get(app).chatMessages("c").size == 2 }
        assertEquals(null, host.board.pieceAt(35))
    }

    @Test
    fun bluetoothScan() {
        val mac = "00:11:22:33:44:55" // unnamed: listed by address
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(mac)
        var players = emptyList<NearbyPlayer>()
        BleTransport(app, scope).discoverNearby { players = it }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NearbyPlayer(mac, mac)), players)
    }

    @Test
    fun meshService() {
        SyncSettings(app).lanEnabled = true
        lan().startHost()
        val service = Robolectric.buildService(MeshService::class.java).create()
        val state = { MeshRegistry.peers.value.map { "${it.source}" } to MeshRegistry.running.value }
        repeat(50) { if (state().first.isEmpty()) Thread.sleep(100) }
        assertEquals(listOf("WIFI") to true, state())
        service.destroy()
        assertEquals(emptyList<String>() to false, state())
    }
}
