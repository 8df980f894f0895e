/*
 * End-to-end Robolectric tests that drive MainActivity by visible text and inspect GameViewModel,
 * the stores and the database directly. Board moves bypass the UI and call onSquareClick on the UI
 * thread, with squares computed from UCI text. Each test walks one user path: games against the
 * computer and on one device, a puzzle from a wrong move to solved, settings and account, and
 * friends, chat, the mesh service and a network greeting.
 */
package com.example.chessapp

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.*
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.chessapp.clock.TimeControl.BLITZ_5_0
import com.example.chessapp.data.*
import com.example.chessapp.data.local.*
import com.example.chessapp.engine.*
import com.example.chessapp.engine.PieceColor.*
import com.example.chessapp.mesh.*
import com.example.chessapp.network.*
import com.example.chessapp.presence.*
import com.example.chessapp.puzzles.*
import com.example.chessapp.settings.*
import com.example.chessapp.stats.*
import com.example.chessapp.sync.*
import com.example.chessapp.viewmodel.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The jobs as the app joins them: from MainActivity's menu through AppNavHost. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Taken from the activity's ViewModelProvider, so it is the activity-scoped instance, looked
     * up again on each use.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private val app get() = rule.activity.application

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun shown(text: String) = rule.onNodeWithText(text, substring = true).assertExists()
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    private fun move(uci: String) = rule.runOnUiThread {
        // Indexes 0 and 2 point at the from and to files: e2e4 taps 12 ((2 - 1) * 8 + 4), then 28
        // ((4 - 1) * 8 + 4).
        listOf(0, 2).forEach { vm.onSquareClick((uci[it + 1] - '1') * 8 + (uci[it] - 'a')) }
    }

    @Test fun computerAndLocalGames() {
        rule.onNodeWithText("Continue game").assertDoesNotExist()
        click("Play vs computer")
        move("e2e4")
        // White is to move again only after the computer has answered.
        rule.waitUntil(10_000) { vm.board.sideToMove == WHITE }
        back()
        click("Continue game")
        shown("White to move")
        back()
        click("Computer game setup")
        click("Black")
        click("Start")
        // As black, the human waits while the computer opens; its move hands the turn to black.
        rule.waitUntil(10_000) { vm.board.sideToMove == BLACK }
        back()
        click("Two players")
        click("On this device")
        click("Start")
        listOf("e2e4", "e7e5", "e4e5").forEach(::move) // the last is illegal: refused
        // Square 36 is e5 (4 * 8 + 4), and black's pawn is still there.
        assertEquals(BLACK, vm.board.pieceAt(36)?.color)
        shown("White to move")
    }

    @Test fun puzzleWrongRightNext() {
        val puzzle = PuzzleRepository.byId(app, 1)!!
        click("Puzzle")
        // Any legal first move other than the solution's first, so the status becomes wrong.
        move(Board.fromFen(puzzle.fen).legalMoves().first { it.uci() != puzzle.solution[0] }.uci())
        shown("Wrong move")
        // Even indexes are the user's moves; the view model plays the replies itself.
        puzzle.solution.filterIndexed { i, _ -> i % 2 == 0 }.forEach(::move)
        shown("Puzzle solved!")
        click("Next puzzle")
        shown("Puzzle 2")
        assertEquals(2, Stats.lastPuzzleId())
    }

    @Test fun settingsAndAccount() {
        // Granted up front so no rationale dialog interrupts the run.
        shadowOf(app).grantPermissions(*AppPermissions.nearby)
        click("Settings")
        // Index 2 is the third switch in SettingsScreen's list, lan_label.
        rule.onAllNodes(isToggleable())[2].performClick() // LAN
        back()
        click("Two players")
        click("Over LAN or Bluetooth")
        click("LAN")
        rule.onNodeWithText("Host a game").assertIsEnabled()
        repeat(2) { back() }
        click("Account")
        rule.onNodeWithText("Username").performTextReplacement("Magnus")
        click("Save name")
        rule.onNodeWithText("Username").performTextClearance()
        click("Save name")
        shown("can't be blank")
        // The blank save was refused, so the name saved earlier is kept.
        assertEquals("Magnus", ProfileStore.username)
    }

    @Test fun friendsChatAndMesh() {
        val now = System.currentTimeMillis()
        FriendsStore.upsert(FriendEntry("alice", "Alice", 1300, now, null, null))
        FriendsStore.upsert(FriendEntry("bob", "Bob", 1100, now, null, null))
        PresenceTracker(app).markSeen("alice")
        // Bob was last seen three days ago (3 * 86 400 000 ms) and Alice is seen now, so the list
        // should show both presence labels.
        AppDatabase.get(app).updatePresence("bob", now - 3 * 86_400_000L, "game")
        click("Friends")
        shown("В сети")
        shown("Последняя активность")
        click("Alice")
        rule.onNodeWithText("Chat").performClick()
        listOf("hi", "second").forEach {
            rule.onNodeWithText("Message").performTextInput(it)
            click("Send")
            shown(it)
        }
        // The field is empty after the last send, which disables Send.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        // Alice's reply: a Delta frame, as her engine sends it.
        val me = ProfileStore.userId()
        // The same sorted-join id that the chat screen builds.
        val conversation = listOf("alice", me).sorted().joinToString(":")
        val reply = Change.create("alice-device", "alice", ChangeType.CHAT, "hello from Alice", now, me, conversation)
        SyncEngine(AppDatabase.get(app), "me", me, { true }, {}, {}).onFrame(SyncFrame.Delta(listOf(reply), 0))
        // Advancing the main clock by the poll interval lets the chat screen's loop re-read the
        // database.
        rule.mainClock.advanceTimeBy(3_000)
        shown("hello from Alice")
        // A channel on, permissions granted: the app starts the mesh service.
        SyncSettings(app).lanEnabled = true
        shadowOf(app).grantPermissions(*AppPermissions.mesh)
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // One greeting on a new link: the old activity's sync loop has ended.
        val sent = java.util.Vector<String>()
        // Delegates everything to a LanTransport except the link state and send: the link reports
        // connected, startHost does nothing, and each sent line is recorded instead of
        // transmitted.
        val link = object : Transport by LanTransport(app, vm.viewModelScope) {
            override val isConnected = true
            override fun startHost() {}
            override fun send(line: String) { sent += line }
        }
        rule.runOnUiThread { vm.startVsPlayerNetwork(link, WHITE, BLITZ_5_0, false) }
        Thread.sleep(2_500)
        assertEquals(1, sent.size)
    }
}
