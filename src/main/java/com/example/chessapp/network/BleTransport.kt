/*
 * Links two devices over classic Bluetooth RFCOMM under a fixed service UUID that host and client
 * must share, and lists nearby devices. Hosting accepts one socket and connecting opens one to a
 * known address; both hand the streams to LineTransport.attach and track sockets so close can
 * abort them. Discovery reports bonded devices first, then each device a system scan finds.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.*
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

private val ID = UUID.fromString("6d2c1e0a-4b7f-4c1e-9a53-2f0c8e5b7a41")

data class NearbyPlayer(val name: String, val address: String)

/** Classic Bluetooth RFCOMM; a no-op without adapter or permission. */
class BleTransport(context: Context, scope: CoroutineScope) : LineTransport(scope) {
    private val app = context.applicationContext
    private val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
    private var receiver: BroadcastReceiver? = null

    override fun startHost() = relink {
        // The listening socket is closed once one client is accepted, so a host takes a single
        // peer.
        track(adapter!!.listenUsingRfcommWithServiceRecord("chessapp", ID)).use { track(it.accept()) }
            .run { attach(inputStream, outputStream) }
    }

    override fun connect(address: String) = relink {
        // An ongoing scan slows a connection, so it is cancelled first.
        adapter!!.cancelDiscovery()
        val s = track(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(ID))
        s.connect()
        attach(s.inputStream, s.outputStream)
    }

    /** Bonded and found devices; [onPlayers] runs on main. */
    fun discoverNearby(onPlayers: (List<NearbyPlayer>) -> Unit) {
        stopDiscovery()
        val a = adapter ?: return
        val found = mutableMapOf<String, NearbyPlayer>()
        fun add(d: BluetoothDevice) {
            val p = NearbyPlayer(runCatching { d.name }.getOrNull() ?: d.address, d.address)
            // Players are keyed by address and reported only when an entry is new or changed.
            if (found.put(p.address, p) != p) onPlayers(found.values.toList())
        }
        runCatching { // permission denied
            a.bondedDevices?.forEach(::add)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    add(i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return)
                }
            }.also { app.registerReceiver(it, IntentFilter(BluetoothDevice.ACTION_FOUND)) }
            a.startDiscovery()
        }
    }

    fun stopDiscovery() {
        receiver?.let { runCatching { app.unregisterReceiver(it); adapter?.cancelDiscovery() } }
        receiver = null
    }
}
