/*
 * Stand-in for the remote account service (activation, Passport sign-in and the phone-to-account
 * lookup), which is a sign-in service and is not on these machines. An HTTPS server on loopback,
 * started by the tests, that answers the requests the module's clients build. Point the module at
 * it with the system property maihoku.xiaomi.account.host = "localhost:<port>".
 */
package io.github.prireno.maihoku.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import org.json.JSONObject

class AccountServer(
    tls: SSLContext,
    private val gateways: Map<String, String>,
    private val verifySignIn: Boolean = false,
) : AutoCloseable {
    /** An activated account as the Push stand-in checks it. */
    class Account(val mid: String, val phone: String, val passToken: String) {
        @Volatile var token: String? = null
        @Volatile var security: String? = null
    }

    private class Uplink(val key: ByteArray, val phone: String)
    private class Login(val account: Account, val nonce: Long, val ssecurity: String)

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val nextMid = AtomicLong(1_000_001L)
    private val uplinks = ConcurrentHashMap<String, Uplink>()
    private val verified = ConcurrentHashMap<String, String>()
    private val accountsByPhone = ConcurrentHashMap<String, Account>()
    private val logins = ConcurrentHashMap<String, Login>()
    private val verificationPages = ConcurrentHashMap<String, String>()
    private val verificationTokens = ConcurrentHashMap<String, String>()

    val host: String get() = "localhost:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val answer = runCatching { route(exchange) }.getOrElse { 500 to "" }
            val bytes = answer.second.toByteArray()
            exchange.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    /** The carrier hands over an SMS that a phone sent to a gateway: "MXA <feature> <vkey2> <vkey1>". */
    fun deliverSms(fromPhone: String, body: String) {
        val parts = body.split(' ')
        require(parts.size == 4 && parts[0] == "MXA") { "Not an activation uplink" }
        uplinks[parts[2]] = Uplink(parts[3].chunked(2).map { it.toInt(16).toByte() }.toByteArray(), fromPhone)
    }

    fun account(mid: String): Account? = accountsByPhone.values.firstOrNull { it.mid == mid }

    /** An account already activated and signed in, as the activation and sign-in steps leave it. */
    fun register(phone: String): Account = accountsByPhone.getOrPut(phone) { Account(nextMid.getAndIncrement().toString(), phone, token()) }.also {
        it.token = token()
        it.security = Base64.getEncoder().encodeToString(bytes(16))
    }

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val query = form(exchange.requestURI.rawQuery.orEmpty())
        val body = form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        return when (path) {
            "/pass/configuration" -> ok(JSONObject().put("activationHost", host).put("gateways", JSONObject(gateways)))
            "/pass/activation/checkClient" -> {
                val devInfo = JSONObject(body["client"].orEmpty()).optJSONObject("devInfo")
                ok(JSONObject().put("status", if (devInfo?.optString("nonce").isNullOrEmpty()) "ILLEGAL" else "OK"))
            }
            "/pass/activation/safe/verify" -> activation(path, body) { vkey2, uplink, _ ->
                verified[vkey2] = uplink.phone
                JSONObject().put("status", "OK").put("phone", uplink.phone)
            }
            "/pass/activation/safe/createOrUpdateUser" -> activation(path, body) { vkey2, _, fields ->
                val phone = verified[vkey2]
                if (phone == null || phone != fields["phone"]) return@activation JSONObject().put("status", "REJECTED")
                val account = accountsByPhone.getOrPut(phone) { Account(nextMid.getAndIncrement().toString(), phone, token()) }
                JSONObject().put("status", "OK").put("userId", account.mid).put("passToken", account.passToken)
            }
            "/pass/serviceLoginAuth2" -> {
                val cookies = cookies(exchange)
                val account = accountsByPhone.values.firstOrNull { it.mid == cookies["userId"] && it.passToken == cookies["passToken"] }
                    ?: return 200 to "&&&START&&&" + JSONObject().put("code", 70016)
                // With verifySignIn, a login needs a token from the verification page, used once.
                if (verifySignIn && verificationTokens.remove(body["vToken"].orEmpty()) != account.mid) {
                    val page = token()
                    verificationPages[page] = account.mid
                    return 200 to "&&&START&&&" + JSONObject().put("code", 87001).put("captchaType", "page")
                        .put("captchaUrl", "https://$host/pass/verify?page=$page")
                }
                val ticket = token()
                val login = Login(account, System.currentTimeMillis(), Base64.getEncoder().encodeToString(bytes(16)))
                logins[ticket] = login
                200 to "&&&START&&&" + JSONObject().put("code", 0).put("ssecurity", login.ssecurity).put("nonce", login.nonce)
                    .put("userId", account.mid).put("location", "https://$host/pass/autoLogin?ticket=$ticket")
            }
            "/pass/autoLogin" -> {
                val login = logins.remove(query["ticket"]) ?: return 401 to ""
                val expected = Base64.getUrlEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-1").digest("nonce=${login.nonce}&${login.ssecurity}".toByteArray()),
                )
                if (query["clientSign"] != expected) return 403 to ""
                val account = login.account
                account.token = token()
                account.security = Base64.getEncoder().encodeToString(bytes(16))
                200 to JSONObject().put("code", 0).put("mid", account.mid).put("token", account.token)
                    .put("security", account.security).put("cid", "cid-${account.mid}").toString()
            }
            "/pass/verify" -> {
                // The page a person opens shows the token to type into the app.
                val mid = verificationPages.remove(query["page"].orEmpty()) ?: return 404 to ""
                val vToken = token()
                verificationTokens[vToken] = mid
                200 to vToken
            }
            "/pass/v3/user@id" -> {
                val account = accountsByPhone[query["externalId"]] ?: return 200 to JSONObject().put("code", 70008).toString()
                ok(JSONObject().put("userId", account.mid))
            }
            else -> 404 to ""
        }
    }

    /** Opens an encrypted activation step by its clear _vkey2; an attempt whose SMS never came has no key, so its answer is empty. */
    private fun activation(
        path: String,
        form: Map<String, String>,
        answer: (String, Uplink, Map<String, String>) -> JSONObject,
    ): Pair<Int, String> {
        val vkey2 = form["_vkey2"].orEmpty()
        val uplink = uplinks[vkey2] ?: return 200 to ""
        val associated = "$path|${form["_devId"]}".toByteArray()
        val fields = form.mapValues { (name, value) -> if (name.startsWith("_")) value else String(open(uplink.key, value, associated)) }
        if (fields["vkey2"] != vkey2) return 400 to ""
        return 200 to seal(uplink.key, JSONObject().put("code", 0).put("data", answer(vkey2, uplink, fields)).toString())
    }

    private fun ok(data: JSONObject) = 200 to JSONObject().put("code", 0).put("data", data).toString()

    private fun seal(key: ByteArray, text: String): String {
        val iv = bytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun open(key: ByteArray, sealed: String, associated: ByteArray): ByteArray {
        val data = Base64.getDecoder().decode(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
        cipher.updateAAD(associated)
        return cipher.doFinal(data, 12, data.size - 12)
    }

    private fun cookies(exchange: HttpExchange): Map<String, String> =
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }

    private fun form(text: String): Map<String, String> =
        text.split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun bytes(size: Int) = ByteArray(size).also(random::nextBytes)

    private fun token() = bytes(24).joinToString("") { "%02x".format(it) }

    override fun close() = server.stop(0)
}
