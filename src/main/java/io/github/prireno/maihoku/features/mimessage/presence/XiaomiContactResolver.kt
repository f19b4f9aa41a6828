/*
 * Looks up the account id behind a phone number with one blocking HTTP GET to an account host
 * taken from MiMessageConfig. resolvePhoneToMid validates the number and builds a short device-id
 * cookie with deviceIdCookie. It sends that cookie with a header from buildUserAgent, reads the
 * capped body through readBody and pulls the numeric userId out of the JSON. No state is kept
 * between calls, and each call opens and disconnects its own connection.
 */
package io.github.prireno.maihoku.features.mimessage.presence

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Resolves a caller-provided phone number to a Xiaomi account MID through
 * Xiaomi's account user lookup endpoint.
 */
object XiaomiContactResolver {

    /**
     * mid is a positive decimal id, httpStatus is 200 or 302, and deviceIdSource is cloud_id or
     * android_id, naming the identifier that fed the cookie.
     */
    data class Resolution(
        val mid: String,
        val httpStatus: Int,
        val deviceIdSource: String,
    )

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun resolvePhoneToMid(context: Context, phoneNumber: String): Resolution {
        /**
         * Throws IllegalStateException because the request below blocks for up to ten seconds to
         * connect and ten more to read.
         */
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Xiaomi contact lookup must run off the main thread"
        }
        val requestedPhone = phoneNumber.trim()
        /**
         * The trimmed number must be 1 to 64 characters, and bad input throws
         * IllegalArgumentException rather than IOException.
         */
        require(requestedPhone.isNotEmpty() && requestedPhone.length <= 64) {
            "Phone number is empty or too long"
        }
        require(requestedPhone.none { it.isISOControl() }) {
            "Phone number contains control characters"
        }

        val (deviceId, deviceIdSource) = deviceIdCookie(context)
        /**
         * appendQueryParameter percent-encodes the number, so a leading plus sign reaches the
         * server as %2B.
         */
        val requestUrl = Uri.parse(USER_ID_ENDPOINT).buildUpon()
            .appendQueryParameter("type", "MXPH")
            .appendQueryParameter("externalId", requestedPhone)
            .build()
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val network = manager?.activeNetwork
        /**
         * Uses the active network when there is one, and falls back to the default route if there
         * is no ConnectivityManager or no active network.
         */
        val connection = (network?.openConnection(URL(requestUrl.toString()))
            ?: URL(requestUrl.toString()).openConnection()) as HttpURLConnection

        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", buildUserAgent())
            connection.setRequestProperty("Cookie", "deviceId=$deviceId")

            val code = connection.responseCode
            // HTTP 302 is accepted alongside 200; the JSON body decides success.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_MOVED_TEMP) {
                throw IOException("Xiaomi contact lookup HTTP $code")
            }
            val body = connection.inputStream.use(::readBody)
            val responseJson = JSONObject(body)
            // A missing code field becomes Int.MIN_VALUE, which fails the zero check like any
            // error code.
            val apiCode = responseJson.optInt("code", Int.MIN_VALUE)
            if (apiCode != 0) {
                throw IOException("Xiaomi contact lookup API code=$apiCode")
            }
            val data = responseJson.optJSONObject("data")
                ?: throw IOException("Xiaomi contact lookup has no data")
            // A JSON number such as 12.7 is truncated to 12, while the string "12.7" fails
            // toLongOrNull and throws.
            val mid = when (val value = data.opt("userId")) {
                is Number -> value.toLong().toString()
                is String -> value.toLongOrNull()?.toString()
                else -> null
            } ?: throw IOException("Xiaomi contact lookup returned no numeric userId")
            // Rejecting zero and negatives makes the returned mid always a positive decimal
            // string.
            if (mid == "0" || mid.startsWith('-')) {
                throw IOException("Xiaomi contact lookup returned an invalid userId")
            }
            return Resolution(mid = mid, httpStatus = code, deviceIdSource = deviceIdSource)
        } finally {
            connection.disconnect()
        }
    }

    private fun readBody(stream: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            // The check runs before each write, so exactly 65536 bytes pass and one more byte
            // throws, whatever length the server declares.
            if (output.size() + read > MAX_RESPONSE_BYTES) {
                throw IOException("Xiaomi contact lookup response is too large")
            }
            output.write(buffer, 0, read)
        }
        return output.toByteArray().toString(Charsets.UTF_8)
    }

    private fun deviceIdCookie(context: Context): Pair<String, String> {
        // Any exception from the provider call, such as a missing provider, is swallowed and
        // treated as having no cloud id.
        val cloudId = runCatching {
            context.contentResolver.call(
                Uri.parse(CLOUD_ID_PROVIDER),
                "getCloudId",
                null,
                null,
            )?.getString("result_id")?.takeIf { it.isNotBlank() }
        }.getOrNull()

        val sourceValue: String
        val source: String
        if (cloudId != null) {
            sourceValue = cloudId
            source = "cloud_id"
        } else {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )?.takeIf { it.isNotBlank() }
                ?: throw IOException("No supported AVD device identifier is available")
            sourceValue = androidId
            source = "android_id"
        }

        // SHA-1 gives 20 bytes, which is 28 URL-safe Base64 characters with padding; keeping the
        // first 16 leaves 96 bits and no padding.
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(sourceValue.toByteArray(Charsets.UTF_8))
        val cookie = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP)
            .take(16)
        return cookie to source
    }

    private fun buildUserAgent(): String {
        val model = Build.MODEL.orEmpty().ifBlank { "Android" }
        val build = Build.VERSION.INCREMENTAL.orEmpty().ifBlank { "unknown" }
        val locale = Locale.getDefault()
        val language = locale.language.ifBlank { "en" }
        val country = locale.country.uppercase(Locale.ROOT)
        // For example, model X1, incremental 123 and locale en_US give "X1/X1; Android/123
        // L/en-US", while a locale with no country gives L/en.
        return "$model/$model; Android/$build L/${if (country.isEmpty()) language else "$language-$country"}"
    }

    private const val CLOUD_ID_PROVIDER = "content://com.xiaomi.cloud.cloudidprovider"
    /**
     * This is a getter, so the host is read from MiMessageConfig on every lookup rather than once
     * when the object is created.
     */
    private val USER_ID_ENDPOINT get() = "https://${MiMessageConfig.accountHost}/pass/v3/user@id"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 10_000
    private const val MAX_RESPONSE_BYTES = 64 * 1024
}
