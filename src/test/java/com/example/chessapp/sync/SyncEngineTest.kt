/*
 * Pairs two sync engines over separate databases and hands each frame to the other engine at once,
 * after a JSON round trip. Frames from A to B are also kept, so each sync run can report the
 * batches A sent. B's relay switch decides whether B keeps changes addressed to other users for
 * forwarding.
 */
package com.example.chessapp.sync

import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.sync.ChangeType.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dbA = AppDatabase(app, "a.db")
    private val dbB = AppDatabase(app, "b.db")
    private var relayB = false
    private val toB = mutableListOf<SyncFrame>()

    // Frames cross as JSON, like on a real link.
    private val a = SyncEngine(dbA, "devA", "userA", { true }, {}) { toB += wire(it); b.onFrame(toB.last()) }
    private val b: SyncEngine = SyncEngine(dbB, "devB", "userB", { relayB }, {}) { a.onFrame(wire(it)) }

    private fun wire(f: SyncFrame) = SyncFrame.fromJson(f.toJson())!!
    private fun send(vararg c: Change) = b.onFrame(wire(SyncFrame.Delta(c.asList(), 0)))
    private fun chat(to: String? = null) = a.recordLocal(CHAT, "hi", 1, to)

    // Starting A and then B drives the whole exchange; the result is the change list of every
    // delta A sent.
    private fun sync() = toB.run {
        clear()
        a.startSession()
        b.startSession()
        filterIsInstance<SyncFrame.Delta>().map { it.changes }
    }

    @After fun close() = listOf(dbA, dbB).forEach { it.close() }

    @Test fun batchesOnceThenNothing() {
        repeat(30) { chat() }
        // A's presence change, then the backlog in batches.
        assertEquals(listOf(1, 25, 5), sync().map { it.size })
        assertEquals(dbA.allChangeIds(), dbB.allChangeIds())
        // A second run carries only presence, so nothing already delivered is sent again.
        assertTrue(sync().flatten().all { it.type == PRESENCE })
    }

    @Test fun integrityRelayAndPresence() {
        val good = chat()
        // Both chats are addressed to userC: the first reaches B while relay is off, the second
        // after relay is turned on.
        val (kept, relayed) = List(2) { chat("userC") }
        send(chat().copy(payload = "tampered"), good, kept)
        relayB = true
        send(relayed)
        // Not forwarded: the tampered one, nor userC's while relay was off.
        assertEquals(setOf(good, relayed.relayed()), dbB.changesMissingFor(emptySet()).toSet())
        dbB.updatePresence("userX", 5_000, "local")
        send(a.recordLocal(PRESENCE, """{"userId":"userX","seenAt":1000}""", 1))
        // A presence seen at 1,000 does not overwrite the later time of 5,000 already stored.
        assertEquals(5_000L, dbB.lastSeen("userX"))
    }
}
