/*
 * Initialises the profile, friends and stats stores, then shows a Compose navigation graph that
 * drives every game mode through one shared GameViewModel. AppNavHost builds long-lived helpers
 * once per composition: a supervisor coroutine scope, a presence tracker handed to the view model,
 * and a sync coordinator started on that scope. Menu and setup routes call a start method on the
 * view model first and only then navigate, so the "game" or "puzzleSolve" screen opens on the
 * state just prepared. Network play wraps LAN and Bluetooth transports in a ConnectionManager that
 * runs on the view model's scope, so links outlive the connection screen.
 */
package com.example.chessapp

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.ConnectionManager
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportPreference
import com.example.chessapp.network.TransportType
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.stats.Stats
import com.example.chessapp.sync.SyncCoordinator
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.screens.AccountScreen
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendChatScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.screens.LocalPlaySetupScreen
import com.example.chessapp.ui.screens.MainMenuScreen
import com.example.chessapp.ui.screens.PuzzleSolveScreen
import com.example.chessapp.ui.screens.SettingsScreen
import com.example.chessapp.ui.screens.VsAiSetupScreen
import com.example.chessapp.ui.screens.VsPlayerChoiceScreen
import com.example.chessapp.viewmodel.GameViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores are initialised before setContent so that screens reading them on first
        // composition find them set up; onCreate runs again whenever the activity is recreated,
        // for example on rotation.
        ProfileStore.init(this)
        FriendsStore.init(this)
        Stats.init(this)
        setContent { MaterialTheme(darkColorScheme()) { AppNavHost() } }
    }
}

/**
 * Every route receives the same viewModel instance explicitly, so a mode started from one
 * destination is what the game and puzzle destinations display.
 */
@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    // Requested outside the NavHost, this view model belongs to the activity rather than to a
    // single destination, so it survives navigation between routes and configuration changes.
    val viewModel: GameViewModel = viewModel()
    val context = LocalContext.current

    // SupervisorJob keeps one failed child from cancelling the sync work that shares this scope.
    // It is cancelled when AppNavHost leaves composition; links use the view model's scope.
    val appScope = remember { CoroutineScope(SupervisorJob()) }
    DisposableEffect(appScope) { onDispose { appScope.cancel() } }
    val presenceTracker = remember { PresenceTracker(context) }
    // Keyed on the tracker, this hands it to the view model once per remembered instance; a
    // recreated activity builds a new tracker and passes that one instead.
    LaunchedEffect(presenceTracker) { viewModel.setPresenceTracker(presenceTracker) }
    val syncCoordinator = remember { SyncCoordinator(context, viewModel, appScope) }
    // start() is called once per remembered coordinator, on the same appScope that is cancelled
    // when this composable is disposed.
    LaunchedEffect(syncCoordinator) { syncCoordinator.start() }

    // The mesh service needs extra permissions: ask once at startup if any sync
    // channel is enabled, and start the service when they are granted.
    val requestMeshPermissions = rememberPermissionRequester(
        permissions = AppPermissions.mesh,
        rationaleTitle = stringResource(R.string.mesh_permission_title),
        rationaleText = stringResource(R.string.mesh_permission_text),
    ) { granted -> if (granted) MeshService.start(context) }
    // Keyed on Unit, this runs each time AppNavHost enters composition, so a recreated activity
    // checks the sync settings again and may ask again.
    LaunchedEffect(Unit) {
        if (SyncSettings(context).anyChannelEnabled) requestMeshPermissions()
    }

    // "menu" is the root that the game and puzzle screens pop back to.
    NavHost(navController = navController, startDestination = "menu") {
        composable("menu") {
            // Continue starts nothing, so the game screen shows whatever game the shared view
            // model already holds.
            MainMenuScreen(
                viewModel = viewModel,
                onContinueGame = { navController.navigate("game") },
                onVsAi = {
                    viewModel.startVsAi(AiDifficulty.MEDIUM, PieceColor.WHITE, TimeControl.RAPID_10_0)
                    navController.navigate("game")
                },
                onVsAiSetup = { navController.navigate("vsAiSetup") },
                onPuzzle = {
                    val puzzleId = Stats.lastPuzzleId()
                    val puzzle = PuzzleRepository.byId(context, puzzleId) ?: PuzzleRepository.byId(context, 1)
                    if (puzzle != null) {
                        // If the last puzzle id has no match, for example a stored id of 57 that
                        // byId cannot find, puzzle 1 is used; if that also returns null, the tap
                        // does nothing and no navigation happens.
                        viewModel.startPuzzle(puzzle)
                        navController.navigate("puzzleSolve")
                    }
                },
                onPlayerMode = { navController.navigate("vsPlayerChoice") },
                onSettings = { navController.navigate("settings") },
                onAccount = { navController.navigate("account") },
                onFriends = { navController.navigate("friends") }
            )
        }

        // Settings and account only pop themselves off the stack and share no state with the game
        // routes here.
        composable("settings") {
            SettingsScreen(onBack = { navController.popBackStack() })
        }

        composable("account") {
            AccountScreen(onBack = { navController.popBackStack() })
        }

        // Friend id and username are percent-encoded into the route so they survive as single path
        // segments.
        composable("friends") {
            FriendsScreen(
                onBack = { navController.popBackStack() },
                onOpenChat = { friendId, friendUsername ->
                    navController.navigate(
                        "friendChat/${Uri.encode(friendId)}/${Uri.encode(friendUsername)}"
                    )
                }
            )
        }

        // Both arguments are percent-encoded when this route is built from the friends list, so a
        // slash or space in an id or username cannot split the path; navigation decodes them, and a
        // missing argument becomes an empty string.
        composable("friendChat/{friendUserId}/{friendName}") { backStackEntry ->
            val friendUserId = backStackEntry.arguments?.getString("friendUserId") ?: ""
            val friendName = backStackEntry.arguments?.getString("friendName") ?: ""
            FriendChatScreen(
                friendUserId = friendUserId,
                friendUsername = friendName,
                onBack = { navController.popBackStack() }
            )
        }

        // The chosen difficulty, colour and time control go straight to startVsAi, the same call
        // the menu's quick start makes with MEDIUM, WHITE and RAPID_10_0.
        composable("vsAiSetup") {
            VsAiSetupScreen(
                onBack = { navController.popBackStack() },
                onStart = { difficulty, humanColor, timeControl ->
                    viewModel.startVsAi(difficulty, humanColor, timeControl)
                    navController.navigate("game")
                }
            )
        }

        // Popping to "menu" non-inclusively removes every setup or connection screen between the
        // menu and here, so Back from a game always lands on the menu.
        composable("game") {
            GameScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack("menu", inclusive = false) }
            )
        }

        composable("puzzleSolve") {
            // Back pops to the menu like the game screen does.
            PuzzleSolveScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack("menu", inclusive = false) },
                onNextPuzzle = { puzzle -> viewModel.startPuzzle(puzzle) }
            )
        }

        composable("vsPlayerChoice") {
            VsPlayerChoiceScreen(
                onConnectionMode = { navController.navigate("connectionNearby") },
                onLocalMode = { navController.navigate("localPlaySetup") },
                onBack = { navController.popBackStack() }
            )
        }

        // The time control and flip flag are passed through unchanged to startVsPlayerLocal before
        // navigating to the game.
        composable("localPlaySetup") {
            LocalPlaySetupScreen(
                onBack = { navController.popBackStack() },
                onStart = { tc, flip ->
                    viewModel.startVsPlayerLocal(tc, flip)
                    navController.navigate("game")
                }
            )
        }

        composable("connectionNearby") {
            // Both transports and the manager are remembered per visit to this destination, but
            // run on the view model's scope, so connections keep working after navigating to
            // "game" removes this screen from composition.
            val bleTransport = remember { BleTransport(context, viewModel.viewModelScope) }
            val lanTransport = remember { LanTransport(context, viewModel.viewModelScope) }
            val connectionManager = remember {
                // The list holds LAN first and Bluetooth second; setPreference decides which one
                // is used for the session.
                ConnectionManager(viewModel.viewModelScope, listOf(lanTransport, bleTransport))
            }
            ConnectionScreen(
                bleTransport = bleTransport,
                lanTransport = lanTransport,
                onStartHost = { transportType, tc ->
                    val pref = when (transportType) {
                        // Any transport type other than BLUETOOTH is treated as LAN.
                        TransportType.BLUETOOTH -> TransportPreference.BLUETOOTH
                        else -> TransportPreference.LAN
                    }
                    connectionManager.setPreference(pref)
                    viewModel.startVsPlayerNetwork(
                        transport = connectionManager,
                        myColor = PieceColor.WHITE,
                        timeControl = tc,
                        sendGreeting = true,
                    )
                    navController.navigate("game")
                },
                onJoin = { transportType, tc, hostAddress ->
                    val pref = when (transportType) {
                        // Same mapping as for hosting, so both sides pick a preference from the
                        // same transport type.
                        TransportType.BLUETOOTH -> TransportPreference.BLUETOOTH
                        else -> TransportPreference.LAN
                    }
                    connectionManager.setPreference(pref)
                    viewModel.startVsPlayerNetwork(
                        transport = connectionManager,
                        myColor = PieceColor.BLACK,
                        timeControl = tc,
                        sendGreeting = false,
                        hostAddress = hostAddress,
                    )
                    navController.navigate("game")
                },
                onBack = { navController.popBackStack() }
            )
        }
    }
}
