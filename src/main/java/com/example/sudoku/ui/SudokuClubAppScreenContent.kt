/*
 * Shows one full-screen composable for each AppScreen value and cross-fades between them when the
 * screen field changes. Every screen gets values from the same view model state, plus view model
 * method references as callbacks, so user actions go back to the view model and come back as new
 * state. Google Play sign-in is the only callback that comes from the caller rather than the view
 * model.
 */
package com.example.sudoku.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.example.sudoku.domain.AppScreen

@Composable
internal fun SudokuClubApp(
    viewModel: SudokuViewModel,
    onGooglePlaySignIn: () -> Unit
) {
    // Reading state.value inside the content lambdas subscribes them, so each new value from ui
    // recomposes the visible screen.
    val state = viewModel.ui.collectAsState()
    // The 180 ms fade-in and 120 ms fade-out run together, so the old screen is gone 60 ms before
    // the new one is fully shown.
    AnimatedContent(
        targetState = state.value.screen,
        transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
        label = "screen"
    ) { screen ->
        // Branch on the lambda's screen, not state.value.screen, so the outgoing content keeps
        // drawing its own screen while it fades out.
        when (screen) {
            // The Continue option depends only on a game being held in state; a null game counts
            // as no saved game.
            AppScreen.MENU -> MainMenu(
                hasSavedGame = state.value.game != null,
                generating = state.value.generating,
                onLevel = viewModel::startNewGame,
                onContinue = viewModel::continueGame,
                onLeaderboard = viewModel::openLeaderboard,
                onStatistics = viewModel::openStatistics,
                onSettings = viewModel::openSettings,
                onAbout = { viewModel.showScreen(AppScreen.ABOUT) },
                appVersionInfo = state.value.appVersionInfo
            )
            // If the screen is GAME but game is null, let yields nothing and this slot draws no
            // content.
            AppScreen.GAME -> state.value.game?.let { game ->
                GameScreen(
                    game = game,
                    state = state.value,
                    onBackToCategories = viewModel::returnToMenu,
                    onSettings = viewModel::openSettings,
                    onSelectCell = viewModel::selectCell,
                    onNumber = viewModel::enterNumber,
                    onUndo = viewModel::undo,
                    onErase = viewModel::erase,
                    onNoteMode = viewModel::toggleNoteMode,
                    onHint = viewModel::useHint,
                    onPause = viewModel::togglePause,
                    onReset = viewModel::startNewGame
                )
            }
            // currentPlayerId is null without an online session, so no entry is matched as the
            // player's own.
            AppScreen.LEADERBOARD -> LeaderboardScreen(
                entries = state.value.leaderboardEntries,
                filter = state.value.leaderboardFilters,
                currentPlayerId = state.value.onlineSession?.player?.playerId,
                loading = state.value.leaderboardLoading,
                statusMessage = state.value.onlineMessage,
                onFilterChange = viewModel::setLeaderboardFilters,
                onRefresh = viewModel::refreshLeaderboard,
                onBack = viewModel::returnToMenu
            )
            AppScreen.STATISTICS -> StatisticsScreen(
                statistics = state.value.statistics,
                onBack = viewModel::returnToMenu
            )
            AppScreen.SETTINGS -> SettingsScreen(
                settings = state.value.settings,
                onlineSession = state.value.onlineSession,
                authenticating = state.value.authenticating,
                statusMessage = state.value.onlineMessage,
                onSettings = viewModel::saveSettings,
                onGoogleSignIn = onGooglePlaySignIn,
                onRefreshLeaderboard = viewModel::refreshLeaderboard,
                onBack = viewModel::returnToMenu
            )
            // Returns home through showScreen(MENU), while the other screens' back actions call
            // returnToMenu.
            AppScreen.ABOUT -> AboutScreen(onHome = { viewModel.showScreen(AppScreen.MENU) })
        }
    }
}
