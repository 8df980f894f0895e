package com.example.chessapp.sync

// PLACEHOLDER: signatures only, to be written.
enum class ChangeType(val relayable: Boolean) { PRESENCE(true), CHAT(true) }

data class Change(
    val changeId: String,
    val deviceId: String,
    val userId: String,
    val type: ChangeType,
    val payload: String,
    val version: Long,
    val timestamp: Long,
    val targetUserId: String?,
    val conversationId: String?,
    val hops: Int,
    val checksum: String,
) {
    fun integrityValid(): Boolean = TODO()
    fun canRelay(): Boolean = TODO()
    fun relayed(): Change = copy(hops = hops + 1)

    companion object {
        fun create(
            deviceId: String,
            userId: String,
            type: ChangeType,
            payload: String,
            version: Long,
            targetUserId: String?,
            conversationId: String?,
        ): Change = TODO()
    }
}

sealed class SyncFrame {
    data class Hello(val deviceId: String, val userId: String, val knownChangeIds: Set<String>) : SyncFrame()
    data class Delta(val changes: List<Change>, val remaining: Int) : SyncFrame()
    data class Ack(val deviceId: String, val changeIds: List<String>) : SyncFrame()

    fun toJson(): String = TODO()

    companion object {
        fun fromJson(raw: String): SyncFrame? = TODO()
    }
}
