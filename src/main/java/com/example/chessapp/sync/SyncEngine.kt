package com.example.chessapp.sync

import com.example.chessapp.data.local.AppDatabase
import org.json.JSONObject

/**
 * Per-peer sync over a single connection:
 *
 *  - On connect, exchanges the known change ids via [SyncFrame.Hello] and only transfers
 *    the difference, in bounded batches ([batchSize]); each ACK triggers the next batch.
 *  - Store-and-forward: every accepted change is recorded in [AppDatabase], so it can be
 *    handed to the next peer that comes online (see [AppDatabase.changesMissingFor]).
 *  - Opt-in relaying: a change addressed to someone else is stored for onward delivery
 *    only if the change allows it, its type is relayable and our own [relayEnabled] is on.
 *  - Presence: only a newer [ChangeType.PRESENCE] timestamp per userId is applied.
 */
class SyncEngine(
    private val db: AppDatabase,
    private val selfDeviceId: String,
    private val selfUserId: String,
    private val relayEnabled: () -> Boolean,
    private val onApply: (Change) -> Unit,   // called when a change addressed to us is new
    private val sendFrame: (SyncFrame) -> Unit
) {
    /** Outgoing batch size — kept small so a brief link drop loses little. */
    private val batchSize = 25

    private var peerDeviceId: String? = null
    private var peerKnownIds: Set<String> = emptySet()
    private var pendingQueue: List<Change> = emptyList()

    /** Call once the connection is live. */
    fun startSession() {
        sendFrame(SyncFrame.Hello(selfDeviceId, selfUserId, db.allChangeIds()))
    }

    /** Feed every frame received from this peer. */
    fun onFrame(frame: SyncFrame) = when (frame) {
        is SyncFrame.Hello -> handleHello(frame)
        is SyncFrame.Delta -> handleDelta(frame)
        is SyncFrame.Ack -> handleAck(frame)
    }

    private fun handleHello(hello: SyncFrame.Hello) {
        // Set before recordLocal below, so that presence change is pushed to this peer at once.
        peerDeviceId = hello.deviceId
        peerKnownIds = hello.knownChangeIds
        // Presence: the peer is connected directly, so we know they were here just now.
        db.updatePresence(hello.userId, System.currentTimeMillis(), "local")
        recordLocal(ChangeType.PRESENCE,
            JSONObject().apply {
                put("userId", hello.userId)
                put("seenAt", System.currentTimeMillis())
            }.toString(),
            version = System.currentTimeMillis())

        // Everything we have that the peer doesn't advertise in `knownChangeIds`,
        // minus anything this same peer has already ACKed (see AppDatabase.markAcked).
        val alreadyAcked = db.ackedIdsFor(hello.deviceId)
        // Excludes ids the peer advertises and ids that peer's device already ACKed in earlier
        // sessions.
        pendingQueue = db.changesMissingFor(hello.knownChangeIds + alreadyAcked)
        sendNextBatch()
    }

    private fun sendNextBatch() {
        // An empty queue sends nothing, which ends this side's transfer for the session.
        if (pendingQueue.isEmpty()) return
        // E.g. 60 pending: batches of 25, 25, 10, with each Delta reporting 35, 10, then 0 still
        // queued.
        val batch = pendingQueue.take(batchSize)
        pendingQueue = pendingQueue.drop(batch.size)
        sendFrame(SyncFrame.Delta(batch, pendingQueue.size))
    }

    private fun handleDelta(delta: SyncFrame.Delta) {
        val accepted = ArrayList<String>(delta.changes.size)
        for (change in delta.changes) {
            // Invalid changes are not ACKed, so the sender keeps them pending; if a whole batch
            // fails, no Ack goes out and the sender's next batch is not triggered.
            if (!change.integrityValid()) continue          // corrupted frame — ignore
            // A null target means the change is for everyone.
            val mine = change.targetUserId == null || change.targetUserId == selfUserId
            val fresh = db.insertChange(change, visibleHere = mine)
            // Duplicates are ACKed too, so the sender stops offering them.
            accepted.add(change.changeId) // ack regardless — it's safe either way
            if (fresh) {
                if (mine) {
                    if (change.type == ChangeType.PRESENCE) applyPresence(change)
                    onApply(change)
                }
                // Opt-in relaying: pass along things meant for someone else.
                maybeRelay(change, mine)
            }
        }
        if (accepted.isNotEmpty()) sendFrame(SyncFrame.Ack(selfDeviceId, accepted))
    }

    private fun maybeRelay(change: Change, addressedToMe: Boolean) {
        if (!relayEnabled()) return
        // Only a change targeted at us stops here; a broadcast can still be relayed.
        if (addressedToMe && change.targetUserId != null) return // it IS the recipient
        if (!change.canRelay()) return
        if (!change.type.relayable) return
        db.insertChange(change.relayed())   // logged + will be forwarded to others on demand
    }

    private fun handleAck(ack: SyncFrame.Ack) {
        // Stored per device and subtracted from the pending set on that device's next Hello.
        db.markAcked(ack.deviceId, ack.changeIds)
        // The ACK is the trigger for the next outgoing batch.
        sendNextBatch()
    }

    /** Apply a presence change as "I saw this person _just now_" — newest wins. */
    private fun applyPresence(change: Change) {
        try {
            val obj = JSONObject(change.payload)
            // Missing fields fall back to the change's own userId and timestamp.
            val userId = obj.optString("userId", change.userId)
            val seenAt = obj.optLong("seenAt", change.timestamp)
            if (userId == selfUserId) return // never mark ourselves "last seen via peer"
            val current = db.lastSeen(userId) ?: 0L
            // Strictly newer only; an unknown user counts as 0, so any positive seenAt applies.
            if (seenAt > current) db.updatePresence(userId, seenAt, "relay")
        } catch (_: Exception) {
        }
    }

    /** How many changes are still waiting to be sent this session (for UI/diagnostics). */
    fun remainingCount(): Int = pendingQueue.size

    /** Record a change that originated locally (move played, chat sent, location shared). */
    fun recordLocal(type: ChangeType, payload: String, version: Long, targetUserId: String? = null,
                    conversationId: String? = null): Change {
        val c = Change.create(selfDeviceId, selfUserId, type, payload, version, targetUserId, conversationId)
        db.insertChange(c, visibleHere = true)
        // If a peer is connected right now, push it immediately.
        if (peerDeviceId != null) sendFrame(SyncFrame.Delta(listOf(c), 0))
        return c
    }
}
