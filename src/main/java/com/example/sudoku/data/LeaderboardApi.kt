/*
 * Talks to the leaderboard backend over HTTP with JSON. It fetches app version info, signs players
 * in as guest or through Google Play, submits finished games for scoring and reads filtered
 * leaderboard entries. Every public call switches to Dispatchers.IO and goes through the private
 * request helper, which builds the URL, adds the app headers and an optional bearer token, and
 * throws an IOException for any non-2xx status. Responses are mapped into domain objects with
 * strict getters, so a missing required field throws a JSONException.
 */
package com.example.sudoku.data

import com.example.sudoku.BuildConfig
import com.example.sudoku.domain.AppVersionInfo
import com.example.sudoku.domain.AuthProvider
import com.example.sudoku.domain.Difficulty
import com.example.sudoku.domain.GameType
import com.example.sudoku.domain.LeaderboardEntry
import com.example.sudoku.domain.LeaderboardFilters
import com.example.sudoku.domain.OnlineSession
import com.example.sudoku.domain.PlayerProfile
import com.example.sudoku.domain.SavedGame
import com.example.sudoku.domain.ScoreBreakdown
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LeaderboardApi {
    /**
     * The JVM system property "sudoku.api.baseUrl" overrides the build-time base. Trailing slashes
     * are stripped because every path begins with "/": a base ending in "/api/" plus "/score"
     * gives "/api/score", not "/api//score".
     */
    private val baseUrl = System.getProperty("sudoku.api.baseUrl", BuildConfig.API_BASE_URL).trimEnd('/')

    suspend fun getAppVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
        val json = request("GET", "/app-version")
        AppVersionInfo(
            currentVersionCode = json.getInt("currentVersionCode"),
            currentVersionName = json.getString("currentVersionName"),
            minimumVersionCode = json.getInt("minimumVersionCode"),
            downloadUrl = json.getString("downloadUrl")
        )
    }

    suspend fun authenticateGuest(installationId: String): OnlineSession = withContext(Dispatchers.IO) {
        parseSession(request("POST", "/auth/guest", JSONObject().put("installationId", installationId)))
    }

    suspend fun authenticateGooglePlay(serverAuthCode: String): OnlineSession = withContext(Dispatchers.IO) {
        parseSession(request("POST", "/auth/google-play", JSONObject().put("serverAuthCode", serverAuthCode)))
    }

    suspend fun submitScore(game: SavedGame, token: String): ScoreBreakdown = withContext(Dispatchers.IO) {
        // The time is sent in whole seconds, truncated by integer division, so 61_999 ms becomes
        // 61.
        val response = request(
            method = "POST",
            path = "/score",
            token = token,
            body = JSONObject()
                .put("completionId", game.completionId)
                .put("gameType", game.gameType.name)
                .put("difficulty", game.difficulty.name)
                .put("timeSeconds", (game.elapsedBeforeRunMs / 1000).toInt())
                .put("hintsUsed", game.hintsUsed)
                .put("mistakes", game.mistakes)
                .put("automaticNotesUsed", game.automaticNotesUsed)
        )
        // The score parts sit in a nested "breakdown" object, and all five fields must be present.
        val score = response.getJSONObject("breakdown")
        ScoreBreakdown(
            base = score.getInt("base"),
            speedBonus = score.getInt("speedBonus"),
            hintPenalty = score.getInt("hintPenalty"),
            mistakePenalty = score.getInt("mistakePenalty"),
            total = score.getInt("total")
        )
    }

    suspend fun getLeaderboard(filters: LeaderboardFilters): List<LeaderboardEntry> = withContext(Dispatchers.IO) {
        // The difficulty parameter is left out when the filter's difficulty is null. Only the enum
        // names are URL-encoded; the period and sort apiValue strings are inserted as they are.
        val query = buildList {
            add("gameType=${encode(filters.gameType.name)}")
            filters.difficulty?.let { add("difficulty=${encode(it.name)}") }
            add("period=${filters.period.apiValue}")
            add("sort=${filters.sort.apiValue}")
        }.joinToString("&")
        val entries = request("GET", "/leaderboard?$query").getJSONArray("entries")
        // Entry keys are snake_case, unlike the camelCase request body. A missing or blank
        // avatar_url becomes null. An unknown game_type or difficulty name makes valueOf throw
        // IllegalArgumentException.
        List(entries.length()) { index ->
            val entry = entries.getJSONObject(index)
            LeaderboardEntry(
                rank = entry.getInt("rank"),
                playerId = entry.getString("player_id"),
                displayName = entry.getString("display_name"),
                avatarUrl = entry.optString("avatar_url").ifBlank { null },
                gameType = GameType.valueOf(entry.getString("game_type")),
                difficulty = Difficulty.valueOf(entry.getString("difficulty")),
                timeSeconds = entry.getInt("time_seconds"),
                hintsUsed = entry.getInt("hints_used"),
                mistakes = entry.getInt("mistakes"),
                score = entry.getInt("score"),
                completedAt = entry.getString("completed_at")
            )
        }
    }

    private fun parseSession(json: JSONObject): OnlineSession {
        val player = json.getJSONObject("player")
        // Any provider string other than "google_play", including unknown values, maps to GUEST.
        val provider = if (player.getString("provider") == "google_play") AuthProvider.GOOGLE_PLAY else AuthProvider.GUEST
        return OnlineSession(
            accessToken = json.getString("token"),
            player = PlayerProfile(
                playerId = player.getString("player_id"),
                displayName = player.getString("display_name"),
                avatarUrl = player.optString("avatar_url").ifBlank { null },
                provider = provider
            )
        )
    }

    /**
     * Blocks the calling thread, which is why every public method wraps its call in
     * withContext(Dispatchers.IO).
     */
    private fun request(method: String, path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-NoNo-Nine-App", BuildConfig.APPLICATION_ID)
            setRequestProperty("X-NoNo-Nine-Version-Code", "${BuildConfig.VERSION_CODE}")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            // Output is enabled only when there is a body, so GET requests send nothing.
            if (body != null) doOutput = true
        }
        return try {
            // The body is written inside the try block, so disconnect still runs if the write
            // fails.
            if (body != null) connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
            val status = connection.responseCode
            // errorStream can be null. That gives empty text and an empty JSONObject, so the
            // message falls back to "Serverfout <status>", for example "Serverfout 503". A
            // non-blank body that is not JSON makes the JSONObject constructor throw
            // JSONException.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            // The server's "error" field becomes the exception message when present.
            if (status !in 200..299) throw IOException(json.optString("error", "Serverfout $status"))
            json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
