package io.soldelio.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Stand-in for the Soldelio backend, which cannot be had here: a small HTTP server on loopback
 * that does the backend's work per user. It issues tokens for an app token it accepts and a
 * user ID, answers 401 to an unknown token, keeps each user's agreements (plugin ID to opt-in
 * time) and uploaded payloads, exports and deletes them, and deletes a profile.
 */
class BackendStub(private val appTokens: Set<String>) {

    private class Account(val agreements: MutableMap<String, Long> = LinkedHashMap(), var payloads: JsonArray = JsonArray())

    private val gson = Gson()
    private val accounts = HashMap<String, Account>()

    /** Token to the key of its account, app token and user ID. */
    private val tokens = HashMap<String, String>()

    private var server: HttpServer? = null

    /** A free port, taken at the first start and kept when started again. */
    private var port = 0

    /** The URL the SDK is pointed at. */
    val url: String get() = "http://127.0.0.1:$port/"

    /** Starts serving; the users' data outlives a stop and a start. */
    fun start() = apply {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> synchronized(this@BackendStub) { handle(exchange) } }
            start()
            port = address.port
        }
    }

    fun stop() = server?.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        if (route == "POST /auth") {
            val request = JsonParser.parseString(body).asJsonObject
            val appToken = request["app_token"]?.asString
            val userId = request["user_id"]?.asString
            if (appToken !in appTokens || userId == null) return reply(exchange, 403)
            val token = UUID.randomUUID().toString()
            tokens[token] = "$appToken/$userId"
            return reply(exchange, 200, JsonPrimitive(token))
        }
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
            ?: return reply(exchange, 401)
        val account = accounts.getOrPut(key) { Account() }
        when (route) {
            "GET /agreements" -> {}
            "POST /agreements" -> pluginIds(body).forEach { account.agreements.putIfAbsent(it, System.currentTimeMillis()) }
            "DELETE /agreements" -> pluginIds(body).forEach { account.agreements.remove(it) }
            "DELETE /profile" -> {
                accounts.remove(key)
                tokens.values.removeAll { it == key }
                return reply(exchange, 204)
            }
            "POST /data" -> {
                account.payloads.addAll(JsonParser.parseString(body).asJsonArray)
                return reply(exchange, 204)
            }
            "GET /data" -> return reply(exchange, 200, account.payloads)
            "DELETE /data" -> {
                account.payloads = JsonArray()
                return reply(exchange, 204)
            }
            else -> return reply(exchange, 404)
        }
        reply(exchange, 200, gson.toJsonTree(account.agreements))
    }

    private fun pluginIds(body: String) = JsonParser.parseString(body).asJsonArray.map { it.asString }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonElement? = null) {
        val bytes = json?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1)
        bytes?.let(exchange.responseBody::write)
        exchange.close()
    }
}
