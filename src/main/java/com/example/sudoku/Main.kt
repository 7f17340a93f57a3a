/*
 * Starts the desktop app: one view model over the leaderboard client and local store, shown in a
 * window whose close first returns to the menu and then exits.
 */
package com.example.sudoku

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.example.sudoku.data.*
import com.example.sudoku.stubs.GooglePlaySignIn
import com.example.sudoku.ui.*

fun main() {
    val viewModel = SudokuViewModel(LeaderboardApi(), LocalStore())
    application {
        // returnToMenu runs before exit so that the running game is paused and its banked time is
        // saved to disk.
        Window({ viewModel.returnToMenu(); exitApplication() }, title = "Sudoku Club") {
            SudokuClubApp(viewModel) { viewModel.signInWithGooglePlay(GooglePlaySignIn.requestServerAuthCode(BuildConfig.GOOGLE_WEB_CLIENT_ID)) }
        }
    }
}
