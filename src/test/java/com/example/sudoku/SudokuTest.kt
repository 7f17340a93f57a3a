/*
 * Runs the view model end to end against the in-process leaderboard server and a temporary state
 * file. await blocks for up to 9 s until a UI state makes the check non-null, then returns that
 * value. The tests cover the menu and timer, the rules for moves, and scoring, ranking,
 * persistence and offline errors.
 */
package com.example.sudoku

import androidx.compose.ui.test.*
import androidx.compose.ui.test.v2.runComposeUiTest
import com.example.sudoku.data.*
import com.example.sudoku.domain.*
import com.example.sudoku.stubs.startLeaderboardServer
import com.example.sudoku.ui.*
import java.io.File
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Test

class SudokuTest {
    /**
     * Port 0 lets the system choose a free port, and the actual port is written into
     * sudoku.api.baseUrl before the view model is built.
     */
    private val server = startLeaderboardServer(0).also { System.setProperty("sudoku.api.baseUrl", "http://127.0.0.1:${it.address.port}") }
    /**
     * The temp file is deleted right away so the store finds no file and creates a fresh state.
     */
    private val file = File.createTempFile("sudoku", "").apply { delete() }
    private val viewModel = SudokuViewModel(LeaderboardApi(), LocalStore(file))

    private fun <T : Any> await(check: (SudokuUiState) -> T?) = runBlocking { withTimeout(9000) { check(viewModel.ui.first { check(it) != null })!! } }

    private fun play(cell: Int, number: Int) = viewModel.selectCell(cell).also { viewModel.enterNumber(number) }

    private fun game() = viewModel.ui.value.game!!

    @Test
    fun menuSignsInShowsTheVersionAndStartsATimedGame() = runComposeUiTest {
        setContent { SudokuClubApp(viewModel) {} }
        await { it.onlineSession }
        // Expects the newer-version notice built from the server's version reply.
        onNodeWithText("Nieuwe versie 1.6.0", true).assertExists()
        onNodeWithText("Makkelijk").performClick()
        // Passes once at least one second of play has been shown.
        await { it.elapsedSeconds.takeIf { seconds -> seconds > 0 } }
        onNodeWithText("Opnieuw").assertExists()
    }

    @Test
    fun movesKeepTheRules() = viewModel.run {
        startNewGame(Difficulty.EASY)
        val game = await { it.game }
        // Every cell's candidates on the solved grid must be exactly its own value, which proves
        // the grid is valid.
        assertEquals(game.solution.map(::setOf), game.solution.indices.map { candidates(game.solution, it) })
        val given = game.givens.indexOfFirst { it != 0 }
        val cell = game.givens.indexOf(0)
        // solution % 9 + 1 always differs from the answer: 9 gives 1 and 4 gives 5.
        val wrong = game.solution[cell] % 9 + 1
        // Typing on a given is ignored and counts no mistake; the wrong value in the empty cell
        // counts one.
        play(given, wrong)
        play(cell, wrong)
        erase()
        undo()
        // Undo brings the erased wrong value back, but mistakes stays at 1.
        assertEquals(listOf(game.givens[given], wrong, 1), listOf(game().entries[given], game().entries[cell], game().mistakes))
        toggleNoteMode()
        enterNumber(5)
        // The first differing cell is the chosen one, since every earlier cell is a given, so the
        // first hint fills it. The second hint falls within the cooldown and is ignored.
        useHint()
        useHint()
        togglePause()
        // Once paused, elapsedMs no longer depends on the time passed in.
        assertEquals(listOf(setOf(5), 1, game.solution[cell], game().elapsedMs(0)), listOf(game().notes[cell], game().hintsUsed, game().entries[cell], game().elapsedMs(9)))
    }

    @Test
    fun finishedGameIsScoredRankedAndKept() = viewModel.run {
        startNewGame(Difficulty.EASY)
        val game = await { it.game }
        returnToMenu()
        continueGame()
        // Playing every solution value includes the givens, which are ignored.
        game.solution.forEachIndexed(::play)
        val score = await { it.lastScoreBreakdown }
        openLeaderboard()
        val entry = await { it.leaderboardEntries.firstOrNull() }
        assertEquals(ui.value.onlineSession?.player?.playerId to score.total, entry.playerId to entry.score)
        // A second view model on the same file must load the same statistics.
        assertEquals(ui.value.statistics, SudokuViewModel(LeaderboardApi(), LocalStore(file)).ui.value.statistics)
        // Stopping the server makes the next refresh fail with the connection message.
        server.stop(0)
        refreshLeaderboard()
        assertEquals("Geen verbinding met de server", await { it.onlineMessage })
    }
}
