/*
 * Holds one immutable snapshot of everything the Sudoku screens show, with defaults that describe
 * a fresh menu screen that is still loading. The two derived properties read only game and
 * nowEpochMs, so a new nowEpochMs alone updates the timer and hint countdown.
 */
package com.example.sudoku.ui

import com.example.sudoku.domain.AppScreen
import com.example.sudoku.domain.AppVersionInfo
import com.example.sudoku.domain.GameStatistics
import com.example.sudoku.domain.LeaderboardEntry
import com.example.sudoku.domain.LeaderboardFilters
import com.example.sudoku.domain.OnlineSession
import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.ScoreBreakdown
import com.example.sudoku.domain.Settings

data class SudokuUiState(
    val screen: AppScreen = AppScreen.MENU,
    val game: SavedGame? = null,
    val settings: Settings = Settings(),
    val statistics: GameStatistics = GameStatistics(),
    val nowEpochMs: Long = System.currentTimeMillis(),
    val loading: Boolean = true,
    val generating: Boolean = false,
    val onlineSession: OnlineSession? = null,
    val guestMode: Boolean = false,
    val authenticating: Boolean = false,
    val onlineMessage: String? = null,
    val leaderboardEntries: List<LeaderboardEntry> = emptyList(),
    val leaderboardFilters: LeaderboardFilters = LeaderboardFilters(),
    val leaderboardLoading: Boolean = false,
    val lastScoreBreakdown: ScoreBreakdown? = null,
    val appVersionInfo: AppVersionInfo? = null
) {
    /**
     * Truncates toward zero, so 2,500 ms shows as 2 seconds; with no game it is 0.
     */
    val elapsedSeconds: Long
        get() = (game?.elapsedMs(nowEpochMs) ?: 0L) / 1000

    val hintSecondsRemaining: Int
        get() {
            // This is negative once the hint is available, then clamped to 0; 1,001 ms left gives
            // (1001 + 999) / 1000 = 2.
            val remaining = (game?.hintAvailableAtEpochMs ?: 0L) - nowEpochMs
            // Rounded up to whole seconds
            return ((remaining.coerceAtLeast(0L) + 999) / 1000).toInt()
        }
}
