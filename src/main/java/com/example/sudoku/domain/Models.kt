/*
 * Holds the app's value types: screens, levels, leaderboard filters and entries, settings,
 * statistics and the game in progress. SavedGame is immutable, and each move returns a new copy.
 * Edits first push the previous entries and notes onto a history stack, which undo pops. Play time
 * is split into time banked before the current run plus the run's start timestamp, so pausing
 * folds the running span into the bank.
 */
package com.example.sudoku.domain

import java.io.Serializable

enum class AppScreen { MENU, GAME, LEADERBOARD, STATISTICS, SETTINGS, ABOUT }

data class AppVersionInfo(val currentVersionCode: Int, val currentVersionName: String, val minimumVersionCode: Int, val downloadUrl: String)

enum class AuthProvider(val label: String) { GUEST("gast"), GOOGLE_PLAY("Google Play") }

data class PlayerProfile(val playerId: String, val displayName: String, val avatarUrl: String?, val provider: AuthProvider)

data class OnlineSession(val accessToken: String, val player: PlayerProfile)

/**
 * emptyCells is how many cells are blanked in the solved grid, so EASY keeps 81 - 36 = 45 givens.
 */
enum class Difficulty(val label: String, val emptyCells: Int) { EASY("Makkelijk", 36), MEDIUM("Gemiddeld", 46), HARD("Moeilijk", 54) }

enum class GameType { CLASSIC }

data class LeaderboardEntry(
    val rank: Int, val playerId: String, val displayName: String, val avatarUrl: String?, val gameType: GameType,
    val difficulty: Difficulty, val timeSeconds: Int, val hintsUsed: Int, val mistakes: Int, val score: Int, val completedAt: String
)

enum class LeaderboardPeriod(val apiValue: String, val label: String) { DAY("day", "Vandaag"), WEEK("week", "Week"), ALL("all", "Altijd") }

enum class LeaderboardSort(val apiValue: String, val label: String) { SCORE("score", "Score"), TIME("time", "Tijd") }

data class LeaderboardFilters(
    val gameType: GameType = GameType.CLASSIC, val difficulty: Difficulty? = null,
    val period: LeaderboardPeriod = LeaderboardPeriod.ALL, val sort: LeaderboardSort = LeaderboardSort.SCORE
)

data class ScoreBreakdown(val base: Int, val speedBonus: Int, val hintPenalty: Int, val mistakePenalty: Int, val total: Int)

data class Settings(val automaticNotes: Boolean = false) : Serializable

/**
 * started counts games begun per level, and finishedSeconds keeps every finish time, not only the
 * best.
 */
data class GameStatistics(val started: Map<Difficulty, Int> = emptyMap(), val finishedSeconds: Map<Difficulty, List<Long>> = emptyMap()) : Serializable {
    /**
     * A level with no key counts from 0, so an empty map becomes {EASY=1}; + binds tighter than
     * to, so the pair value is the incremented count.
     */
    fun countStart(difficulty: Difficulty) = copy(started = started + (difficulty to (started[difficulty] ?: 0) + 1))

    /**
     * Appends to that level's list, starting from an empty list when the key is absent.
     */
    fun countFinish(difficulty: Difficulty, seconds: Long) = copy(finishedSeconds = finishedSeconds + (difficulty to finishedSeconds[difficulty].orEmpty() + seconds))
}

/**
 * Boards are 81-element row-major lists where 0 means empty; entries starts as a copy of the
 * givens.
 */
data class SavedGame(
    val completionId: String,
    val gameType: GameType = GameType.CLASSIC,
    val difficulty: Difficulty,
    val givens: List<Int>,
    val solution: List<Int>,
    val entries: List<Int> = givens,
    val notes: List<Set<Int>> = List(81) { emptySet() },
    val selectedCell: Int? = null,
    val noteMode: Boolean = false,
    val history: List<Pair<List<Int>, List<Set<Int>>>> = emptyList(),
    val hintsUsed: Int = 0,
    val mistakes: Int = 0,
    val automaticNotesUsed: Boolean = false,
    val hintAvailableAtEpochMs: Long = 0,
    val elapsedBeforeRunMs: Long = 0,
    val runStartedAtEpochMs: Long? = null
) : Serializable {
    // Solved exactly when every cell equals the solution; there is no separate flag.
    val finished get() = entries == solution

    // For example, 60_000 ms banked, a run started at 1_000 and now at 6_000 give 65_000; when
    // paused, the result does not depend on now.
    fun elapsedMs(nowEpochMs: Long) = elapsedBeforeRunMs + (runStartedAtEpochMs?.let { nowEpochMs - it } ?: 0)

    // Pausing an already paused game banks nothing extra, so a repeated call is harmless.
    fun paused(nowEpochMs: Long) = copy(elapsedBeforeRunMs = elapsedMs(nowEpochMs), runStartedAtEpochMs = null)

    // A running or solved game is returned unchanged, so a solved game's clock cannot restart.
    fun resumed(nowEpochMs: Long) = if (runStartedAtEpochMs != null || finished) this else copy(runStartedAtEpochMs = nowEpochMs)

    // In note mode the number is toggled in the cell's note set and no mistake is counted.
    // Otherwise the entry is set, and every wrong value adds a mistake, even when it is repeated.
    fun enter(number: Int) = edit { cell ->
        if (noteMode) copy(notes = notes.replaced(cell, notes[cell].let { if (number in it) it - number else it + number }))
        else copy(entries = entries.replaced(cell, number), mistakes = mistakes + if (number == solution[cell]) 0 else 1)
    }

    // Only the entry is cleared; the cell's notes stay.
    fun erase() = edit { copy(entries = entries.replaced(it, 0)) }

    // Returns null on empty history. It restores the board and notes but not hintsUsed or
    // mistakes.
    fun undo() = history.lastOrNull()?.let { (entries, notes) -> copy(entries = entries, notes = notes, history = history.dropLast(1)) }

    // Fills the first cell in row-major order that differs from the solution, whatever is
    // selected, and starts a 30-second cooldown. During the cooldown it returns null.
    fun hint(nowEpochMs: Long) = entries.indices.first { entries[it] != solution[it] }.takeIf { nowEpochMs >= hintAvailableAtEpochMs }?.let {
        recorded().copy(entries = entries.replaced(it, solution[it]), hintsUsed = hintsUsed + 1, hintAvailableAtEpochMs = nowEpochMs + 30_000)
    }

    // Returns null when no cell is selected or the selected cell is a given, so callers keep the
    // current game.
    private fun edit(change: SavedGame.(Int) -> SavedGame) = selectedCell?.takeIf { givens[it] == 0 }?.let { recorded().change(it) }

    // Snapshots the current board and notes before a change so that undo can return to them.
    private fun recorded() = copy(history = history + (entries to notes))

    private fun <T> List<T>.replaced(index: Int, value: T) = toMutableList().also { it[index] = value }
}
