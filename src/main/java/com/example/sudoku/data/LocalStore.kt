/*
 * Persists the whole app state as one Java-serialized object in a single file, under the
 * sudoku.dataDir system property or ~/.sudoku by default.
 */
package com.example.sudoku.data

import com.example.sudoku.domain.*
import java.io.*
import java.util.UUID

data class StoredState(val installationId: String, val game: SavedGame?, val settings: Settings, val statistics: GameStatistics) : Serializable

class LocalStore(private val file: File = File(System.getProperty("sudoku.dataDir", System.getProperty("user.home") + "/.sudoku"), "state")) {
    fun load() = try {
        // Any read failure, such as a missing file, corrupt data or a failed cast, falls through
        // to a fresh state with a new random installation id, which is saved at once.
        ObjectInputStream(file.inputStream()).use { it.readObject() as StoredState }
    } catch (e: Exception) {
        StoredState(UUID.randomUUID().toString(), null, Settings(), GameStatistics()).also(::save)
    }

    /**
     * The directory result is ignored, and each save overwrites the whole file.
     */
    fun save(state: StoredState) = file.parentFile.mkdirs().let { ObjectOutputStream(file.outputStream()).use { it.writeObject(state) } }
}
