/*
 * Builds the screen where a player chooses Bluetooth or LAN, picks a time control and a peer, then
 * hosts or joins a game. All choices live in remembered Compose state, and the selected transport
 * drives everything else. Effects keyed on that transport start the matching discovery and stop it
 * when the key changes or the screen leaves composition. The chosen peer and the enabled state of
 * both buttons are recomputed on every recomposition. A private row composable draws each
 * discovered device as a clickable card.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanPeer
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.NearbyPlayer
import com.example.chessapp.network.TransportType
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.ui.components.CompactTimeControlPicker
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassChip
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

/**
 * Both callbacks receive the current transport and time control, and onJoin also receives the
 * resolved peer string. That string is a Bluetooth address, a LAN peer id or a trimmed manual
 * host.
 */
@Composable
fun ConnectionScreen(
    bleTransport: BleTransport,
    lanTransport: LanTransport,
    onStartHost: (TransportType, TimeControl) -> Unit,
    onJoin: (TransportType, TimeControl, String) -> Unit,
    onBack: () -> Unit,
) {
    var transportType by remember { mutableStateOf(TransportType.BLUETOOTH) }
    var nearbyPlayers by remember { mutableStateOf<List<NearbyPlayer>>(emptyList()) }
    var timeControl by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    // Holds the address of the tapped Bluetooth player, or null until one is tapped.
    var selectedBluetoothAddress by remember { mutableStateOf<String?>(null) }
    var lanPeers by remember { mutableStateOf<List<LanPeer>>(emptyList()) }
    // The LAN target comes either from a discovered peer id or from typed text, and the click and
    // typing handlers below keep the two from both being set.
    var selectedLanPeerId by remember { mutableStateOf<String?>(null) }
    var manualHost by remember { mutableStateOf("") }
    // Only the permission requester's result sets this. It gates Bluetooth discovery and the
    // Bluetooth buttons, while the LAN path ignores it.
    var permissionGranted by remember { mutableStateOf(false) }

    val context = LocalContext.current
    val settings = remember { SyncSettings(context) }
    // Selects the settings flag for the active transport, so switching transport can change
    // whether the buttons are enabled and whether the channel warning shows.
    val channelEnabled = if (transportType == TransportType.BLUETOOTH) {
        settings.bluetoothEnabled
    } else {
        settings.lanEnabled
    }

    // The requester is invoked on entry to Bluetooth and from the grant button, and its result
    // feeds permissionGranted.
    val requestBtPermission = rememberPermissionRequester(
        permissions = AppPermissions.nearby,
        rationaleTitle = stringResource(R.string.bt_permission_title),
        rationaleText = stringResource(R.string.bt_permission_text),
        onResult = { permissionGranted = it },
    )

    // Because the default transport is Bluetooth, the permission request runs on first composition
    // and again each time the user switches back to Bluetooth.
    LaunchedEffect(transportType) {
        if (transportType == TransportType.BLUETOOTH) {
            requestBtPermission()
        }
    }

    // Keying on permissionGranted as well restarts this effect when permission arrives, so
    // discovery begins without another transport switch. Discovery runs only when permission,
    // discovery and Bluetooth settings all allow it.
    DisposableEffect(transportType, permissionGranted) {
        if (transportType == TransportType.BLUETOOTH && permissionGranted &&
            settings.discoveryEnabled && settings.bluetoothEnabled
        ) {
            // Each callback replaces the whole list rather than appending to it.
            bleTransport.discoverNearby { nearbyPlayers = it }
        }
        // Runs on every key change or disposal, even when discovery was never started.
        onDispose { bleTransport.stopDiscovery() }
    }

    DisposableEffect(transportType) {
        // LAN discovery needs no runtime permission, only the discovery and LAN settings.
        if (transportType == TransportType.LAN && settings.discoveryEnabled && settings.lanEnabled) {
            lanTransport.discoverPeers { lanPeers = it }
        }
        onDispose { lanTransport.stopDiscovery() }
    }

    // For LAN, a tapped peer wins, and otherwise the trimmed manual text is used. For example, "
    // myhost " becomes "myhost", while all-blank text gives null and leaves nothing selected.
    val selected = when (transportType) {
        TransportType.BLUETOOTH -> selectedBluetoothAddress
        TransportType.LAN -> selectedLanPeerId ?: manualHost.trim().takeIf { it.isNotBlank() }
    }
    // Hosting does not need a selected peer, so this flag covers only permission and the channel
    // setting.
    val canStart = when (transportType) {
        TransportType.BLUETOOTH -> permissionGranted && channelEnabled
        TransportType.LAN -> channelEnabled
    }

    GlassScaffold(stringResource(R.string.nearby_title), onBack) {
        Text(
            stringResource(R.string.connection_method),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassChip(
                transportType == TransportType.BLUETOOTH,
                { transportType = TransportType.BLUETOOTH },
                stringResource(R.string.nearby_label),
            )
            GlassChip(
                transportType == TransportType.LAN,
                { transportType = TransportType.LAN },
                stringResource(R.string.lan_label),
            )
        }
        Text(
            if (transportType == TransportType.BLUETOOTH) {
                stringResource(R.string.bluetooth_hint)
            } else {
                stringResource(R.string.lan_hint)
            },
            color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall,
        )

        Text(
            stringResource(R.string.time_control_label),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        CompactTimeControlPicker(selected = timeControl, onSelect = { timeControl = it })

        Text(
            stringResource(R.string.devices_nearby),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // Shown whenever the active transport's channel is off in settings, explaining why both
        // buttons are disabled.
        if (!channelEnabled) {
            Text(
                stringResource(R.string.settings_channels_required),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        when (transportType) {
            TransportType.BLUETOOTH -> {
                // Without permission, the list is replaced by a prompt and a button that reruns
                // the same requester.
                if (!permissionGranted) {
                    Text(
                        stringResource(R.string.need_permission_hint),
                        color = Color.White.copy(alpha = 0.75f),
                    )
                    GlassOutlinedButton(
                        { requestBtPermission() },
                        Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.grant_permission)) }
                } else if (nearbyPlayers.isEmpty()) {
                    // An empty list means either a search in progress or discovery turned off in
                    // settings, and the text says which.
                    Text(
                        if (settings.discoveryEnabled) {
                            stringResource(R.string.searching_devices)
                        } else {
                            stringResource(R.string.discovery_disabled_hint)
                        },
                        color = Color.White.copy(alpha = 0.75f),
                    )
                } else {
                    Column {
                        // Selection is matched by address, so the check mark follows the device
                        // across list refreshes.
                        nearbyPlayers.forEach { player ->
                            DeviceRow(
                                name = player.name,
                                selected = selectedBluetoothAddress == player.address,
                                onClick = { selectedBluetoothAddress = player.address },
                            )
                        }
                    }
                }
            }
            TransportType.LAN -> {
                // Unlike the Bluetooth branch, this shows the searching text even when discovery
                // is disabled.
                if (lanPeers.isEmpty()) {
                    Text(
                        stringResource(R.string.searching_devices),
                        color = Color.White.copy(alpha = 0.75f),
                    )
                } else {
                    Column {
                        lanPeers.forEach { peer ->
                            DeviceRow(
                                name = "${peer.name} (${peer.host})",
                                selected = selectedLanPeerId == peer.id,
                                onClick = {
                                    selectedLanPeerId = peer.id
                                    manualHost = ""
                                },
                            )
                        }
                    }
                }
                Text(
                    stringResource(R.string.lan_manual_hint),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = manualHost,
                    onValueChange = {
                        manualHost = it
                        if (it.isNotBlank()) selectedLanPeerId = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.lan_host_label)) },
                    colors = whiteOutlinedTextFieldColors(),
                )
            }
        }

        GlassButton(
            { onStartHost(transportType, timeControl) },
            Modifier.fillMaxWidth(),
            canStart,
        ) { Text(stringResource(R.string.start_hosting)) }

        GlassButton(
            { onJoin(transportType, timeControl, selected!!) },
            Modifier.fillMaxWidth(),
            canStart && selected != null,
        ) { Text(stringResource(R.string.connect)) }
    }
}

/**
 * Draws one discovered device as a full-width clickable card, marking the selected one with a
 * check prefix on its name.
 */
@Composable
private fun DeviceRow(
    name: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    GlassCard(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(onClick = onClick),
    ) {
        Text(
            if (selected) "✓ $name" else name,
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
