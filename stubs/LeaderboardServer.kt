// Stand-in for the online leaderboard server: JDK httpserver on 127.0.0.1, in memory, with its own scoring.
package com.example.sudoku.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

fun main() {
    startLeaderboardServer(Integer.getInteger("sudoku.server.port", 8080))
}

fun startLeaderboardServer(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    val players = mutableMapOf<String, Map<String, String>>()
    val scores = mutableMapOf<String, Map<String, Any>>()
    createContext("/") { exchange ->
        val path = exchange.requestURI.path
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val id = body.optString("installationId").ifEmpty { body.optString("serverAuthCode").substringAfterLast(':') }
        val player = players[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        val (status, reply) = when {
            path == "/app-version" -> 200 to mapOf("currentVersionCode" to 7, "currentVersionName" to "1.6.0",
                "minimumVersionCode" to Integer.getInteger("sudoku.server.minimumVersionCode", 1), "downloadUrl" to "https://example.com")
            path.startsWith("/auth") && id.isBlank() -> 400 to mapOf("error" to "Geen id")
            path.startsWith("/auth") -> {
                val token = UUID.randomUUID().toString()
                val provider = if ("google" in path) "google_play" else "guest"
                players[token] = mapOf("player_id" to "$provider-$id", "display_name" to id.take(8), "provider" to provider)
                200 to mapOf("token" to token, "player" to players[token])
            }
            path == "/score" && player == null -> 401 to mapOf("error" to "Niet ingelogd")
            path == "/score" -> 200 to scores.getOrPut(body.getString("completionId")) {
                val (time, hints, mistakes) = listOf("timeSeconds", "hintsUsed", "mistakes").map(body::getInt)
                val total = 1000 + maxOf(0, 1800 - time) - 100 * hints - 50 * mistakes
                player!! + mapOf("game_type" to body["gameType"], "difficulty" to body["difficulty"], "time_seconds" to time, "hints_used" to hints,
                    "mistakes" to mistakes, "score" to total, "completed_at" to "${Instant.now()}", "breakdown" to mapOf("base" to 1000,
                        "speedBonus" to maxOf(0, 1800 - time), "hintPenalty" to 100 * hints, "mistakePenalty" to 50 * mistakes, "total" to total))
            }.filterKeys { it == "breakdown" }
            else -> {
                val since = "${Instant.now().minusSeconds(86_400L * (mapOf("day" to 1, "week" to 7)[query["period"]] ?: 99_999))}"
                val entries = scores.values.filter {
                    it["game_type"] == query["gameType"] && query["difficulty"] in listOf(null, it["difficulty"]) && "${it["completed_at"]}" > since
                }.sortedBy { if (query["sort"] == "time") it["time_seconds"] as Int else -(it["score"] as Int) }
                200 to mapOf("entries" to entries.mapIndexed { index, entry -> entry + ("rank" to index + 1) })
            }
        }
        val bytes = JSONObject(reply).toString().toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    start()
}
