// Stand-in for the sign-in servers that the app talks to: the classic OAuth server (MAC-signed
// requests) and the OpenID provider with its role API. It serves, on 127.0.0.1, a login page for
// the users of its own small table that redirects to the redirect URI with a fresh code (and the
// state it was given); token and refresh endpoints that issue and remember tokens; user info for a
// live Bearer token; the career level of a consultant key: 404 Not Found for a key it does not
// know, 401 Unauthorized for a token it does not hold or a MAC that does not verify; and an OpenID
// logout page that says the user is signed out (it keeps no browser session to end).
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class SignInServer(port: Int = 0) : AutoCloseable {
    private class Token(val user: String, val macKey: String?)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()
    private val codes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, Token>()
    private val refreshTokens = ConcurrentHashMap<String, Token>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString())
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        when {
            path.endsWith("/authorize") && !post -> loginPage(exchange, query(exchange.requestURI.rawQuery), null)
            path.endsWith("/authorize") -> logIn(exchange, query(String(exchange.requestBody.readBytes())))
            path.endsWith("/token") && post -> token(exchange, query(String(exchange.requestBody.readBytes())), path.startsWith("/openid/"))
            path == "/openid/userinfo" -> userInfo(exchange)
            path == "/openid/logout" && !post -> send(exchange, 200, "text/html", "<html><body>You are signed out.</body></html>")
            path.endsWith(CAREER_LEVEL_PATH) -> careerLevel(exchange, path)
            else -> send(exchange, 404, "text/plain", "Not Found")
        }
    }

    private fun loginPage(exchange: HttpExchange, params: Map<String, String>, error: String?) {
        val hidden = listOf("redirect_uri", "state").filter { params[it] != null }
                .joinToString("") { "<input type=\"hidden\" name=\"$it\" value=\"${params[it]}\">" }
        send(exchange, 200, "text/html", "<html><body>${error ?: ""}<form method=\"post\">$hidden" +
                "<input name=\"username\"><input type=\"submit\" value=\"Sign in\"></form></body></html>")
    }

    private fun logIn(exchange: HttpExchange, params: Map<String, String>) {
        val user = params["username"]
        val redirectUri = params["redirect_uri"]
        if (user == null || user !in USERS || redirectUri == null) {
            loginPage(exchange, params, "Unknown user")
            return
        }
        val code = UUID.randomUUID().toString()
        codes[code] = user
        val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        exchange.responseHeaders.add("Location", "$redirectUri?code=$code$state")
        send(exchange, 302, "text/plain", "")
    }

    private fun token(exchange: HttpExchange, params: Map<String, String>, openId: Boolean) {
        val user = when (params["grant_type"]) {
            "authorization_code" -> params["code"]?.let { codes.remove(it) }
            "refresh_token" -> params["refresh_token"]?.let { refreshTokens.remove(it) }?.user
            else -> null
        }
        if (user == null) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}")
            return
        }
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        val token = Token(user, if (openId) null else UUID.randomUUID().toString())
        accessTokens[accessToken] = token
        refreshTokens[refreshToken] = token
        val body = if (openId) {
            mapOf("access_token" to accessToken, "refresh_token" to refreshToken, "id_token" to UUID.randomUUID().toString(),
                    "scope" to "openid", "token_type" to "Bearer", "issued_at" to System.currentTimeMillis().toString())
        } else {
            mapOf("access_token" to accessToken, "expires_in" to 43200, "refresh_token" to refreshToken,
                    "authorized_consultant_key" to USERS[user], "mac_key" to token.macKey, "scope" to "profile")
        }
        send(exchange, 200, "application/json", gson.toJson(body))
    }

    private fun userInfo(exchange: HttpExchange) {
        val token = bearer(exchange) ?: return unauthorized(exchange)
        val attributes = mapOf("authorized_contactType" to "Consultant", "authorized_consultant_id" to token.user,
                "authorized_consultant_key" to USERS[token.user])
        send(exchange, 200, "application/json", gson.toJson(mapOf("custom_attributes" to attributes)))
    }

    private fun careerLevel(exchange: HttpExchange, path: String) {
        val authorization = exchange.requestHeaders.getFirst("Authorization") ?: ""
        val token = if (authorization.startsWith("MAC ")) mac(exchange, authorization, path) else bearer(exchange)
        if (token == null) {
            return unauthorized(exchange)
        }
        val key = path.removeSuffix(CAREER_LEVEL_PATH).substringAfterLast('/')
        val code = CAREER_LEVELS[key] ?: return send(exchange, 404, "text/plain", "Not Found")
        send(exchange, 200, "application/json", gson.toJson(mapOf("careerLevel" to mapOf("code" to code))))
    }

    private fun bearer(exchange: HttpExchange): Token? =
            exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }

    /**
     * The token of a MAC header that verifies: HMAC-SHA1, with the mac_key issued with the token, of
     * ts, nonce, GET, the encoded path, host and port 443, each ended by CRLF, and an empty line.
     */
    private fun mac(exchange: HttpExchange, authorization: String, path: String): Token? {
        val fields = Regex("(\\w+)=\"([^\"]*)\"").findAll(authorization).associate { it.groupValues[1] to it.groupValues[2] }
        val token = fields["id"]?.let { accessTokens[it] } ?: return null
        val host = exchange.requestHeaders.getFirst("Host").substringBefore(':')
        val message = listOf(fields["ts"], fields["nonce"], "GET", URLEncoder.encode(path, "UTF-8"), host, "443", "", "")
                .joinToString("\r\n")
        val hmac = Mac.getInstance("HmacSHA1")
        hmac.init(SecretKeySpec((token.macKey ?: return null).toByteArray(), "HmacSHA1"))
        val expected = Base64.getEncoder().encodeToString(hmac.doFinal(message.toByteArray()))
        return if (expected == fields["mac"]) token else null
    }

    private fun unauthorized(exchange: HttpExchange) = send(exchange, 401, "text/plain", "Unauthorized")

    private fun query(raw: String?): Map<String, String> = (raw ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }

    companion object {
        private const val CAREER_LEVEL_PATH = "/CareerLevel,Names,KeyInformation"

        /** The users that may sign in, with their consultant keys. */
        val USERS = mapOf("director" to "K100", "national" to "K200", "consultant" to "K300", "newcomer" to "K400")

        /** The career level of each consultant key; K400 has none yet. */
        val CAREER_LEVELS = mapOf("K100" to "S", "K200" to "N", "K300" to "3")
    }
}
