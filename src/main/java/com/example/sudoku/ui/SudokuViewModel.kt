/*
 * Owns the single UI state flow and connects the screens, the game model, the local store and the
 * leaderboard API. Every change to the game, settings or statistics goes through change, which
 * stamps the time and writes to disk. Network work runs on a background scope through online,
 * which clears onlineMessage first and sets it on failure. move applies edits only while the clock
 * runs; when an edit solves the puzzle, move records statistics and submits the score.
 */
package com.example.sudoku.ui

import com.example.sudoku.data.*
import com.example.sudoku.domain.*
import java.net.ConnectException
import java.util.UUID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class SudokuViewModel(private val api: LeaderboardApi, private val store: LocalStore) {
    // SupervisorJob keeps one failed coroutine from cancelling the ticker or other network work.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Loaded once; its installationId is reused for guest sign-in and every save.
    private val stored = store.load()
    private val state = MutableStateFlow(SudokuUiState(game = stored.game, settings = stored.settings, statistics = stored.statistics, loading = false))
    val ui: StateFlow<SudokuUiState> = state

    init {
        // At start-up it fetches the version info and then makes sure there is a session, signing
        // in as a guest if none exists.
        online {
            val version = api.getAppVersion()
            state.update { it.copy(appVersionInfo = version) }
            session()
        }
        scope.launch {
            while (true) {
                delay(1000)
                // Refreshes nowEpochMs only during a run; otherwise the state object is returned
                // unchanged.
                state.update { if (it.game?.runStartedAtEpochMs != null) it.copy(nowEpochMs = now()) else it }
            }
        }
    }

    fun startNewGame(difficulty: Difficulty) {
        // The generating flag is set at once and is not saved; generation itself runs on the
        // background scope.
        state.update { it.copy(generating = true) }
        scope.launch {
            val (givens, solution) = generateSudoku(difficulty)
            // The new game starts running immediately, and automaticNotesUsed records whether the
            // setting was already on.
            val game = SavedGame(UUID.randomUUID().toString(), difficulty = difficulty, givens = givens, solution = solution,
                automaticNotesUsed = ui.value.settings.automaticNotes, runStartedAtEpochMs = now())
            // Counts the start and clears the previous game's score breakdown.
            change { it.copy(screen = AppScreen.GAME, game = game, generating = false, lastScoreBreakdown = null, statistics = it.statistics.countStart(difficulty)) }
        }
    }

    // Resuming does nothing to a game that is solved or already running.
    fun continueGame() = change { it.copy(screen = AppScreen.GAME, game = it.game?.resumed(now())) }

    /** Leaving the game screen ends the game's run. */
    fun showScreen(screen: AppScreen) = change { it.copy(screen = screen, game = it.game?.paused(now())) }

    fun returnToMenu() = showScreen(AppScreen.MENU)

    // The screen switches first, and then the entries are refetched.
    fun openLeaderboard() = showScreen(AppScreen.LEADERBOARD).also { refreshLeaderboard() }

    fun openStatistics() = showScreen(AppScreen.STATISTICS)

    fun openSettings() = showScreen(AppScreen.SETTINGS)

    // Because this goes through move, cell selection is also ignored while paused.
    fun selectCell(cell: Int) = move { it.copy(selectedCell = cell) }

    fun enterNumber(number: Int) = move { it.enter(number) }

    fun erase() = move { it.erase() }

    fun undo() = move { it.undo() }

    fun toggleNoteMode() = move { it.copy(noteMode = !it.noteMode) }

    fun useHint() = move { it.hint(now()) }

    // A running game is paused; otherwise it is resumed, which leaves a solved game unchanged.
    fun togglePause() = change { it.copy(game = it.game?.run { if (runStartedAtEpochMs != null) paused(now()) else resumed(now()) }) }

    // Filters are not saved to disk; the refresh reads them from the state just updated.
    fun setLeaderboardFilters(filters: LeaderboardFilters) = state.update { it.copy(leaderboardFilters = filters) }.also { refreshLeaderboard() }

    fun refreshLeaderboard() = online {
        // If the request throws, online's catch clears leaderboardLoading.
        state.update { it.copy(leaderboardLoading = true) }
        val entries = api.getLeaderboard(ui.value.leaderboardFilters)
        state.update { it.copy(leaderboardEntries = entries, leaderboardLoading = false) }
    }

    fun saveSettings(settings: Settings) = change {
        // automaticNotesUsed can only go from false to true, so switching the setting off later
        // does not clear it.
        it.copy(settings = settings, game = it.game?.run { copy(automaticNotesUsed = automaticNotesUsed || settings.automaticNotes) })
    }

    fun signInWithGooglePlay(serverAuthCode: String) = online {
        state.update { it.copy(authenticating = true) }
        val session = api.authenticateGooglePlay(serverAuthCode)
        state.update { it.copy(onlineSession = session, authenticating = false) }
    }

    private fun move(edit: (SavedGame) -> SavedGame?) {
        // Returns early when there is no game, the game is paused, or the edit returned null, for
        // example a given cell, empty history or a hint cooldown.
        val next = ui.value.game?.takeIf { it.runStartedAtEpochMs != null }?.let(edit) ?: return
        if (!next.finished) return change { it.copy(game = next) }
        // Pausing banks the final time. Statistics store whole seconds, so 125_900 ms becomes 125.
        val done = next.paused(now())
        change { it.copy(game = done, statistics = it.statistics.countFinish(done.difficulty, done.elapsedBeforeRunMs / 1000)) }
        online {
            // Uses the existing session or signs in as a guest first.
            val score = api.submitScore(done, session().accessToken)
            state.update { it.copy(lastScoreBreakdown = score) }
        }
    }

    // Serializes the state update and the file write so that saves land in the same order as the
    // state changes.
    @Synchronized
    private fun change(transform: (SudokuUiState) -> SudokuUiState) {
        val next = state.updateAndGet { transform(it).copy(nowEpochMs = now()) }
        store.save(StoredState(stored.installationId, next.game, next.settings, next.statistics))
    }

    // The session is cached in the state, so a guest sign-in with the installation id happens at
    // most once while no session is present.
    private suspend fun session() = ui.value.onlineSession
        ?: api.authenticateGuest(stored.installationId).also { session -> state.update { it.copy(onlineSession = session) } }

    private fun online(work: suspend () -> Unit) = scope.launch {
        try {
            state.update { it.copy(onlineMessage = null) }
            work()
        } catch (e: Exception) {
            // A refused connection gets a fixed message; other errors show their own message.
            val message = if (e is ConnectException) "Geen verbinding met de server" else e.message
            // Clears the busy flags so the buttons leave their loading labels after a failure.
            state.update { it.copy(onlineMessage = message, leaderboardLoading = false, authenticating = false) }
        }
    }

    private fun now() = System.currentTimeMillis()
}
