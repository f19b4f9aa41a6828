/*
 * Runs SIM activation against a remote account service over HTTP form posts and JSON replies. A
 * caller first calls checkClient, then verify to turn a VKey pair into a verified phone number,
 * then createOrUpdateUser to get a userId and passToken. Every call goes through execute, which
 * encrypts the form when asked, posts it with postForm, decrypts the reply with the same VKey1,
 * and unwraps the code/data envelope into its data object. fetchConfiguration stands apart: it
 * GETs the configuration envelope from the account host. Each failure is raised as an
 * XiaomiActivationException carrying a short code.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.os.Build
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * Client side of the two-step SIM activation protocol. Encrypted requests and
 * responses go through [XiaomiActivationCrypto] with VKey1; every response is the
 * `code`/`data` envelope. Exceptions contain protocol facts only: never phone
 * numbers, VKeys, userId or passToken.
 */
class XiaomiSimActivationClient(
    private val factory: XiaomiActivationRequestFactory,
    private val deviceIdHash: String,
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) {
    /**
     * Sent unencrypted, so no VKey1 is needed. The status is upper-cased before it is compared, so
     * "ok" passes. A missing status reads as an empty string and is rejected as ILLEGAL_CLIENT.
     */
    fun checkClient(): XiaomiCheckClientResult {
        val data = execute(factory.checkClient(), encrypted = false)
        val status = data.optString("status").uppercase(Locale.US)
        if (status != "OK") {
            throw XiaomiActivationException("ILLEGAL_CLIENT", "checkClient rejected the client")
        }
        return XiaomiCheckClientResult(status)
    }

    /**
     * On VKEY_NOT_FOUND, retries the same request with a growing delay, but only
     * when the request form carries `_ucc`. Once retries are exhausted or not
     * allowed, throws [XiaomiVKeyNotFoundException].
     */
    fun verify(
        vkeys: XiaomiVKeyPair,
        retryVKeyNotFound: Boolean = true,
    ): XiaomiVerifiedPhone {
        val request = factory.verify(vkeys)
        // These are the waits before each retry. Seven waits allow at most eight requests, with
        // 2+5+10+20*4 = 97 seconds of sleep in all.
        val retryDelays = longArrayOf(2000L, 5000L, 10000L, 20000L, 20000L, 20000L, 20000L)
        var attempt = 0
        // The loop ends only by returning or throwing. Each VKEY_NOT_FOUND round sends the same
        // encrypted request again.
        while (true) {
            val data = execute(request, encrypted = true)
            when (data.optString("status").uppercase(Locale.US)) {
                "OK" -> {
                    val phone = data.optString("phone")
                    if (phone.isBlank()) {
                        throw XiaomiActivationException("INVALID_RESPONSE", "verify returned no phone")
                    }
                    return XiaomiVerifiedPhone(phone)
                }
                "EXPIRATION" -> throw XiaomiVKeyExpiredException()
                "VKEY_NOT_FOUND" -> {
                    // Throws on the first VKEY_NOT_FOUND when retries are off or there is no _ucc.
                    // Otherwise it throws once attempt reaches 7, after the seventh wait, so the
                    // eighth such reply ends the loop.
                    if (!retryVKeyNotFound || attempt >= retryDelays.size || !requestHasUcc(request)) {
                        throw XiaomiVKeyNotFoundException(false)
                    }
                    try {
                        Thread.sleep(retryDelays[attempt])
                    } catch (e: InterruptedException) {
                        // The thread's interrupt flag is set again before wrapping, so callers
                        // further up can still see the interruption.
                        Thread.currentThread().interrupt()
                        throw XiaomiActivationException("INTERRUPTED", "verify retry was interrupted", e)
                    }
                    attempt++
                }
                else -> throw XiaomiActivationException(
                    "VERIFY_REJECTED",
                    "verify returned status ${data.optString("status", "missing")}",
                )
            }
        }
    }

    /**
     * Needs the phone number that verify returned. An EXPIRATION status is mapped to the same
     * exception verify uses.
     */
    fun createOrUpdateUser(vkeys: XiaomiVKeyPair, verifiedPhone: XiaomiVerifiedPhone): XiaomiSimUserCredentials {
        val data = execute(factory.createOrUpdateUser(vkeys, verifiedPhone.phone), encrypted = true)
        val status = data.optString("status").uppercase(Locale.US)
        when (status) {
            "OK" -> {
                val userId = data.optString("userId")
                val passToken = data.optString("passToken")
                // Both values must be non-blank. A reply that carries only one of them is still
                // rejected.
                if (userId.isBlank() || passToken.isBlank()) {
                    throw XiaomiActivationException("INVALID_RESPONSE", "createOrUpdateUser omitted userId/passToken")
                }
                return XiaomiSimUserCredentials(userId, passToken)
            }
            "EXPIRATION" -> throw XiaomiVKeyExpiredException()
            else -> throw XiaomiActivationException(
                "CREATE_USER_REJECTED",
                "createOrUpdateUser returned status ${data.optString("status", "missing")}",
            )
        }
    }

    /**
     * Only the key's presence is checked, not its value.
     */
    private fun requestHasUcc(request: XiaomiActivationHttpRequest): Boolean =
        request.form.containsKey("_ucc")

    /**
     * Steps run in a fixed order: build the form, post, decrypt, parse, check the code, return
     * data. Decryption uses the same VKey1 that encrypted the request, so the reply belongs to
     * that one request.
     */
    private fun execute(request: XiaomiActivationHttpRequest, encrypted: Boolean): JSONObject {
        val form = if (encrypted) {
            val vkey1 = request.vkey1 ?: throw XiaomiActivationException(
                "MISSING_VKEY1",
                "Encrypted request requires VKey1",
            )
            XiaomiActivationCrypto.encryptPostForm(request.url, request.form, vkey1, deviceIdHash)
        } else {
            // Copying into a LinkedHashMap keeps the caller's entry order, and encodeForm writes
            // the body in that order.
            LinkedHashMap(request.form)
        }
        var responseText = postForm(request.url, form)
        if (encrypted) {
            val vkey1 = request.vkey1 ?: throw XiaomiActivationException(
                "MISSING_VKEY1",
                "Encrypted response requires VKey1",
            )
            // The cipher takes VKey1 in Base64 form here, while encryptPostForm takes the raw
            // value.
            responseText = XiaomiActivationCrypto.decryptResponse(
                responseText,
                XiaomiActivationCrypto.vkey1ToBase64(vkey1),
            )
        }
        // Any parse failure is reported as INVALID_ENVELOPE, with the cause kept.
        val envelope = try {
            JSONObject(responseText)
        } catch (t: Throwable) {
            throw XiaomiActivationException("INVALID_ENVELOPE", "Activation server returned invalid JSON", t)
        }
        // A missing code defaults to Int.MIN_VALUE, which is not 0, so it fails as ENVELOPE_ERROR.
        // A reply of {"code":0} with no data object fails the next check instead.
        val code = envelope.optInt("code", Int.MIN_VALUE)
        if (code != 0) {
            throw XiaomiActivationException("ENVELOPE_ERROR", "Activation server envelope code=$code")
        }
        return envelope.optJSONObject("data")
            ?: throw XiaomiActivationException("INVALID_ENVELOPE", "Activation server response has no data object")
    }

    /**
     * Sends one urlencoded POST. Only HTTP 200 is accepted, and the whole body is returned as
     * text.
     */
    private fun postForm(url: String, parameters: Map<String, String>): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false
        // Redirects are not followed. A 3xx reply therefore shows up as a non-200 code and throws
        // HTTP_ERROR.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        try {
            val body = encodeForm(parameters).toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw XiaomiActivationException("HTTP_ERROR", "Activation endpoint returned HTTP $code")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (failure: XiaomiActivationException) {
            throw failure
        } catch (e: Exception) {
            throw XiaomiActivationException("NETWORK_ERROR", "Activation endpoint request failed", e)
        } finally {
            // Runs on success and on every failure path, after the body has been read.
            connection.disconnect()
        }
    }

    companion object {
        /**
         * Entries are joined in the map's iteration order, and URLEncoder turns spaces into "+".
         * For example, {"a":"x y","b":"1&2"} becomes "a=x+y&b=1%262".
         */
        private fun encodeForm(parameters: Map<String, String>): String = parameters.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }

        /**
         * Uses HTTPS on every API level.
         */
        fun fetchConfiguration(
            connectTimeoutMs: Int = 15_000,
            readTimeoutMs: Int = 30_000,
            sdkInt: Int = Build.VERSION.SDK_INT,
        ): XiaomiActivationConfiguration {
            // No body is sent. Reading responseCode makes the request, and only a 200 reply goes
            // on to parsing.
            val connection = URL("https://${MiMessageConfig.accountHost}/pass/configuration").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            try {
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    throw XiaomiActivationException("CONFIG_HTTP_ERROR", "Activation configuration returned HTTP $code")
                }
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Malformed JSON throws a JSONException. The general catch below reports it as
                // CONFIG_NETWORK_ERROR, not as CONFIG_ERROR.
                val envelope = JSONObject(text)
                val envelopeCode = envelope.optInt("code", Int.MIN_VALUE)
                if (envelopeCode != 0) {
                    throw XiaomiActivationException("CONFIG_ERROR", "Activation configuration code=$envelopeCode")
                }
                val data = envelope.optJSONObject("data")
                    ?: throw XiaomiActivationException("CONFIG_ERROR", "Activation configuration has no data")
                // Only the inner data object is handed to the parser, after the envelope code has
                // been checked to be 0.
                return XiaomiActivationConfiguration.parse(data)
            } catch (failure: XiaomiActivationException) {
                throw failure
            } catch (e: Exception) {
                throw XiaomiActivationException("CONFIG_NETWORK_ERROR", "Could not load activation configuration", e)
            } finally {
                connection.disconnect()
            }
        }
    }
}
