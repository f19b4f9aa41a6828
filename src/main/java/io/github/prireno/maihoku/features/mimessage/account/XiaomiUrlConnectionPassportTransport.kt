/*
 * Sends one Passport HTTP request over HttpURLConnection and returns its status, body and headers
 * as a response object. The URL is checked before the connection opens, a URL-encoded form body is
 * written only for POST, and redirects are not followed, so the caller receives 3xx responses
 * itself. Failures inside the try block, other than XiaomiActivationException, become
 * PASSPORT_NETWORK_ERROR, and that block's finally always disconnects.
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class XiaomiUrlConnectionPassportTransport(
    private val connectTimeoutMs: Int = 15_000,
    private val readTimeoutMs: Int = 30_000,
) : XiaomiPassportHttpTransport {
    override fun execute(request: XiaomiPassportHttpRequest): XiaomiPassportHttpResponse {
        // Runs outside the try block, so an exception from this check reaches the caller
        // unwrapped.
        XiaomiPassportProtocol.requireOfficialHttpsUrl(request.url)
        val connection = (URL(request.url).openConnection() as HttpURLConnection)
        connection.requestMethod = request.method
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.doInput = true
        connection.doOutput = request.method == "POST"
        connection.useCaches = false
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.setRequestProperty("User-Agent", request.userAgent)
        connection.setRequestProperty(
            "Cookie",
            request.cookies.entries.joinToString("; ") { "${it.key}=${it.value}" },
        )
        try {
            if (request.method == "POST" && request.form.isNotEmpty()) {
                val body = encodeForm(request.form)
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Statuses of 400 or more read errorStream, which can be null; otherwise a failing
            // inputStream becomes null, and a null stream gives an empty body.
            val stream = if (status >= 400) connection.errorStream else runCatching { connection.inputStream }.getOrNull()
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // HttpURLConnection lists the status line under a null key, which this filter drops.
            val headers = connection.headerFields
                .filter { it.key != null && it.value != null }
                .entries.associate { it.key to it.value.toList() }
            return XiaomiPassportHttpResponse(status, text, headers)
        } catch (exception: XiaomiActivationException) {
            throw exception
        } catch (exception: Exception) {
            throw XiaomiActivationException(
                "PASSPORT_NETWORK_ERROR",
                "Xiaomi Passport request failed",
                exception,
            )
        } finally {
            connection.disconnect()
        }
    }

    private fun encodeForm(values: Map<String, String>): String {
        // Keys and values are encoded separately in UTF-8, so the pair a to "b c" becomes a=b+c.
        return values.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
    }
}
