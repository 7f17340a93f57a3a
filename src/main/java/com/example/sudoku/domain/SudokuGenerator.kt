/*
 * Builds a random complete grid by backtracking, then blanks random cells to make the puzzle.
 * candidates also drives the automatic notes on screen.
 */
package com.example.sudoku.domain

fun generateSudoku(difficulty: Difficulty): Pair<List<Int>, List<Int>> {
    val solution = MutableList(81) { 0 }
    fill(solution, 0)
    val givens = solution.toMutableList()
    (0 until 81).shuffled().take(difficulty.emptyCells).forEach { givens[it] = 0 }
    return givens to solution
}

fun candidates(board: List<Int>, cell: Int): Set<Int> {
    val (row, column) = cell / 9 to cell % 9
    // For each i this adds the i-th cell of the row, of the column and of the 3×3 box. For cell 40
    // (row 4, column 4) the box starts at 4/3*27 + 4/3*3 = 30.
    val peers = (0 until 9).flatMap { listOf(row * 9 + it, it * 9 + column, row / 3 * 27 + column / 3 * 3 + it / 3 * 9 + it % 3) } - setOf(cell)
    return (1..9).toSet() - peers.map { board[it] }.toSet()
}

private fun fill(grid: MutableList<Int>, cell: Int): Boolean {
    if (cell == 81) return true
    for (number in candidates(grid, cell).shuffled()) {
        grid[cell] = number
        if (fill(grid, cell + 1)) return true
    }
    // Resetting to 0 on failure matters because candidates reads every peer, including later
    // cells, which must look empty when an earlier cell is retried.
    grid[cell] = 0
    return false
}
