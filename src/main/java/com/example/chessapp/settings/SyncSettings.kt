package com.example.chessapp.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * User-facing switches for the sync transports, stored in shared preferences.
 * [anyChannelEnabled] reports whether at least one transport (Bluetooth or LAN) is on.
 */
class SyncSettings(context: Context) {

    /**
     * Application context, so keeping this object does not hold on to an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Relay defaults to on while Bluetooth and LAN default to off; setters use apply(), so the
     * write reaches disk asynchronously.
     */
    var relayEnabled: Boolean
        get() = prefs.getBoolean(KEY_RELAY, true)
        set(value) { prefs.edit().putBoolean(KEY_RELAY, value).apply() }

    var bluetoothEnabled: Boolean
        get() = prefs.getBoolean(KEY_BT, false)
        set(value) { prefs.edit().putBoolean(KEY_BT, value).apply() }

    var lanEnabled: Boolean
        get() = prefs.getBoolean(KEY_LAN, false)
        set(value) { prefs.edit().putBoolean(KEY_LAN, value).apply() }

    /**
     * Only Bluetooth and LAN count here; relay and discovery are ignored.
     */
    val anyChannelEnabled: Boolean get() = bluetoothEnabled || lanEnabled

    /**
     * Master "looking for other users online" switch. Default ON.
     */
    var discoveryEnabled: Boolean
        get() = prefs.getBoolean(KEY_DISCOVERY, true)
        set(value) { prefs.edit().putBoolean(KEY_DISCOVERY, value).apply() }

    private companion object {
        const val PREFS = "sync_settings"
        const val KEY_RELAY = "relay_enabled"
        const val KEY_BT = "bluetooth_enabled"
        const val KEY_LAN = "lan_enabled"
        const val KEY_DISCOVERY = "discovery_enabled"
    }
}
