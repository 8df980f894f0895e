package com.example.chessapp.sync

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.local.AppDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val dbA = AppDatabase(ApplicationProvider.getApplicationContext(), "a.db")
    private val dbB = AppDatabase(ApplicationProvider.getApplicationContext(), "b.db")
    private var relayB = false
    private val toB = mutableListOf<SyncFrame>()

    // Every frame crosses the wire as JSON, like on a real link.
    private val a: SyncEngine = SyncEngine(dbA, "devA", "userA", { true }, {}) { toB += wire(it); b.onFrame(wire(it)) }
    private val b: SyncEngine = SyncEngine(dbB, "devB", "userB", { relayB }, {}) { a.onFrame(wire(it)) }

    private fun wire(f: SyncFrame) = SyncFrame.fromJson(f.toJson())!!

    @After
    fun close() = listOf(dbA, dbB).forEach { it.close() }

    private fun chat(to: String?) = Change.create("devA", "userA", ChangeType.CHAT, "hi", 1, to, "c")

    @Test
    fun batchesOnceThenNothing() {
        repeat(30) { a.recordLocal(ChangeType.CHAT, "m$it", 1) }
        a.startSession()
        b.startSession()
        // 1 = A's own presence change, pushed at once; then the backlog in batches.
        assertEquals(listOf(1, 25, 5), toB.filterIsInstance<SyncFrame.Delta>().map { it.changes.size })
        assertEquals(dbA.allChangeIds(), dbB.allChangeIds())
        toB.clear()
        a.startSession()
        b.startSession()
        assertTrue(toB.filterIsInstance<SyncFrame.Delta>().flatMap { it.changes }.all { it.type == ChangeType.PRESENCE })
    }

    @Test
    fun integrityRelayAndPresence() {
        val good = chat(null)
        val bad = chat(null).copy(payload = "tampered")
        b.onFrame(wire(SyncFrame.Delta(listOf(bad, good), 0)))
        assertEquals(setOf(good.changeId), dbB.allChangeIds())

        // Someone else's change is handed on only when B relays.
        val kept = chat("userC")
        b.onFrame(wire(SyncFrame.Delta(listOf(kept), 0)))
        relayB = true
        val relayed = chat("userC")
        b.onFrame(wire(SyncFrame.Delta(listOf(relayed), 0)))
        val out = dbB.changesMissingFor(emptySet()).associateBy { it.changeId }
        assertTrue(kept.changeId !in out)
        assertEquals(1, out.getValue(relayed.changeId).hops)

        dbB.updatePresence("userX", 5_000, "local")
        val old = Change.create("devA", "userA", ChangeType.PRESENCE, """{"userId":"userX","seenAt":1000}""", 1, null, null)
        b.onFrame(wire(SyncFrame.Delta(listOf(old), 0)))
        assertEquals(5_000L, dbB.lastSeen("userX"))
    }
}
