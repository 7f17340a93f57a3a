/*
 * Draws each app screen in Compose Material 3 from plain values and callbacks. The screens hold no
 * state of their own, so each click goes back through a lambda to the view model. Page gives every
 * screen the same column with an optional back button and title. Choice is the one button type,
 * and it marks a selected option with a check mark.
 */
package com.example.sudoku.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sudoku.BuildConfig
import com.example.sudoku.domain.*

@Composable
internal fun MainMenu(
    hasSavedGame: Boolean, generating: Boolean, onLevel: (Difficulty) -> Unit, onContinue: () -> Unit,
    onLeaderboard: () -> Unit, onStatistics: () -> Unit, onSettings: () -> Unit, onAbout: () -> Unit,
    appVersionInfo: AppVersionInfo?
) = Page("Sudoku Club") {
    // Without version info there is no banner. A build below the minimum gets the red
    // mandatory-update line; otherwise a newer server version gets a plain notice.
    appVersionInfo?.run {
        if (BuildConfig.VERSION_CODE < minimumVersionCode) Text("Verplichte update naar $currentVersionName: $downloadUrl", color = Color.Red)
        else if (currentVersionCode > BuildConfig.VERSION_CODE) Text("Nieuwe versie $currentVersionName: $downloadUrl")
    }
    // While a puzzle is being generated, the level buttons are replaced by a progress line.
    if (generating) Text("Puzzel wordt gemaakt…") else Difficulty.entries.forEach { Choice(it.label, { onLevel(it) }) }
    if (hasSavedGame) Choice("Doorgaan", onContinue)
    Choice("Ranglijst", onLeaderboard)
    Choice("Statistieken", onStatistics)
    Choice("Instellingen", onSettings)
    Choice("Over", onAbout)
}

/**
 * The title carries the level, the elapsed time and the mistake count; its back button calls
 * onBackToCategories.
 */
@Composable
internal fun GameScreen(
    game: SavedGame, state: SudokuUiState, onBackToCategories: () -> Unit, onSettings: () -> Unit,
    onSelectCell: (Int) -> Unit, onNumber: (Int) -> Unit, onUndo: () -> Unit, onErase: () -> Unit,
    onNoteMode: () -> Unit, onHint: () -> Unit, onPause: () -> Unit, onReset: (Difficulty) -> Unit
) = Page("${game.difficulty.label} ${formatTime(state.elapsedSeconds)} Fouten: ${game.mistakes}", onBackToCategories) {
    // A paused, unsolved game hides the board behind "Gepauzeerd". A solved game shows the board
    // even though its clock is stopped.
    val running = game.runStartedAtEpochMs != null
    if (!running && !game.finished) Text("Gepauzeerd")
    else Column {
        for (row in 0 until 9) Row {
            for (column in 0 until 9) {
                // Row-major index, for example row 2, column 5 gives 23.
                val cell = row * 9 + column
                // With automatic notes on, the user's own notes are ignored and the notes are
                // computed from the current entries.
                val notes = if (state.settings.automaticNotes) candidates(game.entries, cell) else game.notes[cell]
                // The selected cell is yellow. The other boxes alternate by box parity, so row 4,
                // column 1 lies in box (1, 0), which is odd and therefore light gray.
                val shade = if (cell == game.selectedCell) Color.Yellow else if ((row / 3 + column / 3) % 2 == 0) Color.White else Color.LightGray
                Box(Modifier.size(36.dp).background(shade).clickable { onSelectCell(cell) }, Alignment.Center) {
                    // Empty cells show their notes sorted and joined, so {7, 2} shows "27". Player
                    // entries are blue and givens are black.
                    if (game.entries[cell] == 0) Text(notes.sorted().joinToString(""), fontSize = 9.sp)
                    else Text("${game.entries[cell]}", color = if (game.givens[cell] == 0) Color.Blue else Color.Black)
                }
            }
        }
    }
    // Shows the server's score breakdown once it has arrived; until then, or on failure, it shows
    // the online message, if any.
    if (game.finished) Text(state.lastScoreBreakdown?.run { "Opgelost! $base + $speedBonus − $hintPenalty − $mistakePenalty = $total punten" }
        ?: "Opgelost! ${state.onlineMessage.orEmpty()}")
    Row { (1..9).forEach { Choice("$it", { onNumber(it) }) } }
    Row {
        Choice("Ongedaan maken", onUndo)
        Choice("Wissen", onErase)
        Choice("Notities", onNoteMode, game.noteMode)
    }
    Row {
        val wait = state.hintSecondsRemaining
        // The countdown is only a label, and the button stays clickable because the game model
        // ignores hints during the cooldown.
        Choice(if (wait > 0) "Hint (${wait}s)" else "Hint", onHint)
        Choice(if (running) "Pauze" else "Hervatten", onPause)
        // Starts a new game at the same level as the current one.
        Choice("Opnieuw", { onReset(game.difficulty) })
        Choice("Instellingen", onSettings)
    }
}

@Composable
internal fun LeaderboardScreen(
    entries: List<LeaderboardEntry>, filter: LeaderboardFilters, currentPlayerId: String?, loading: Boolean,
    statusMessage: String?, onFilterChange: (LeaderboardFilters) -> Unit, onRefresh: () -> Unit, onBack: () -> Unit
) = Page("Ranglijst", onBack) {
    // null comes first as "Alle", which means no level filter; each button gets its check mark
    // when it equals the current filter.
    Row { (listOf(null) + Difficulty.entries).forEach { Choice(it?.label ?: "Alle", { onFilterChange(filter.copy(difficulty = it)) }, filter.difficulty == it) } }
    Row {
        LeaderboardPeriod.entries.forEach { Choice(it.label, { onFilterChange(filter.copy(period = it)) }, filter.period == it) }
        LeaderboardSort.entries.forEach { Choice(it.label, { onFilterChange(filter.copy(sort = it)) }, filter.sort == it) }
    }
    Choice(if (loading) "Laden…" else "Vernieuwen", onRefresh)
    statusMessage?.let { Text(it) }
    entries.forEach {
        // The signed-in player's own rows are tagged "(jij)" by matching playerId.
        Text("${it.rank}. ${it.displayName}${if (it.playerId == currentPlayerId) " (jij)" else ""} ${formatTime(it.timeSeconds.toLong())} ${it.score}")
    }
}

@Composable
internal fun StatisticsScreen(statistics: GameStatistics, onBack: () -> Unit) = Page("Statistieken", onBack) {
    Difficulty.entries.forEach {
        val times = statistics.finishedSeconds[it].orEmpty()
        // The best time is the lowest stored finish time, and "–" is shown when that level has
        // none.
        Text("${it.label}: ${statistics.started[it] ?: 0} gestart, ${times.size} opgelost, beste ${times.minOrNull()?.let(::formatTime) ?: "–"}")
    }
}

@Composable
internal fun SettingsScreen(
    settings: Settings, onlineSession: OnlineSession?, authenticating: Boolean, statusMessage: String?,
    onSettings: (Settings) -> Unit, onGoogleSignIn: () -> Unit, onRefreshLeaderboard: () -> Unit, onBack: () -> Unit
) = Page("Instellingen", onBack) {
    // Flipping builds a new Settings holding only the toggled flag.
    Choice("Automatische notities", { onSettings(Settings(!settings.automaticNotes)) }, settings.automaticNotes)
    Text(onlineSession?.player?.run { "Ingelogd als $displayName (${provider.label})" } ?: "Niet ingelogd")
    // The Google Play button appears only when the build has Play Games configured.
    if (BuildConfig.PLAY_GAMES_CONFIGURED) Choice(if (authenticating) "Bezig…" else "Inloggen met Google Play", onGoogleSignIn)
    Choice("Ranglijst vernieuwen", onRefreshLeaderboard)
    statusMessage?.let { Text(it) }
}

@Composable
internal fun AboutScreen(onHome: () -> Unit) = Page("Over", onHome) { Text("Sudoku Club ${BuildConfig.VERSION_NAME}") }

/**
 * Shared page layout: a padded, centered column with 8 dp spacing, a header row with "Terug" only
 * when onBack is given, and then the content.
 */
@Composable
private fun Page(title: String, onBack: (() -> Unit)? = null, content: @Composable () -> Unit) =
    Column(Modifier.padding(16.dp), Arrangement.spacedBy(8.dp), Alignment.CenterHorizontally) {
        Row {
            onBack?.let { Choice("Terug", it) }
            Text(title)
        }
        content()
    }

@Composable
private fun Choice(label: String, onClick: () -> Unit, selected: Boolean = false) = OutlinedButton(onClick) { Text(if (selected) "✓ $label" else label) }

/**
 * Minutes are not capped at 60, so 125 gives "2:05" and 3725 gives "62:05".
 */
internal fun formatTime(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)
