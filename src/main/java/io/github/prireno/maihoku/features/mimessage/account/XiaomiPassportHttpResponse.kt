/*
 * Wraps one raw HTTP reply and gives lookups that never make callers parse it themselves. Headers
 * and Set-Cookie or Set-Cookie2 entries are matched by name, ignoring case. The JSON body is
 * parsed only after a fixed prefix is stripped. Parse failures give null or an empty set instead
 * of throwing.
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.net.HttpCookie

import org.json.JSONObject

data class XiaomiPassportHttpResponse(
    val status: Int,
    val body: String,
    val headers: Map<String, List<String>>,
) {
    /**
     * Prints only the body length and the header names, so logging a response never shows the body
     * or any cookie values.
     */
    override fun toString(): String =
        "XiaomiPassportHttpResponse(status=$status, bodyLength=${body.length}, headerNames=${headers.keys})"

    /**
     * Returns the first value of the first header whose name matches ignoring case, or null when
     * there is none or its list is empty.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()

    fun cookie(name: String): String? {
        val setCookies = headers.entries
            .filter { it.key.equals("Set-Cookie", ignoreCase = true) || it.key.equals("Set-Cookie2", ignoreCase = true) }
            .flatMap { it.value }
        for (header in setCookies) {
            // HttpCookie.parse throws on malformed input. The failure becomes an empty list, so
            // the hand split below still runs.
            runCatching { HttpCookie.parse(header) }.getOrDefault(emptyList())
                .firstOrNull { it.name == name }
                ?.let { return it.value }
            // Fallback when HttpCookie cannot parse the header: split the first name=value pair by hand.
            val pair = header.substringBefore(';').split('=', limit = 2)
            // For example, "sid=abc; Path=/" splits to ["sid", "abc"], so cookie("sid") returns
            // "abc".
            if (pair.size == 2 && pair[0].trim() == name) return pair[1].trim()
        }
        return null
    }

    /** Names of every cookie set by this response. */
    fun cookieNames(): Set<String> = headers.entries
        .filter { it.key.equals("Set-Cookie", ignoreCase = true) || it.key.equals("Set-Cookie2", ignoreCase = true) }
        .flatMap { it.value }
        .mapNotNull { header ->
            runCatching { HttpCookie.parse(header).firstOrNull()?.name }.getOrNull()
                ?: header.substringBefore(';').substringBefore('=').trim().takeIf { it.isNotBlank() }
        }
        .toSet()

    fun setCookieHeaders(): List<String> = headers.entries
        .filter { it.key.equals("Set-Cookie", ignoreCase = true) || it.key.equals("Set-Cookie2", ignoreCase = true) }
        .flatMap { it.value }

    /**
     * Names of the top-level fields the Passport JSON payload carries. Never the values.
     */
    fun jsonFieldNames(): Set<String> {
        val cleaned = body.removePrefix("&&&START&&&")
        // A body that is not a JSON object gives an empty set rather than an exception.
        val json = runCatching { JSONObject(cleaned) }.getOrNull() ?: return emptySet()
        return json.keys().asSequence().toSet()
    }

    /** The Passport `code` field if present. */
    fun businessCode(): Int? {
        val cleaned = body.removePrefix("&&&START&&&")
        val json = runCatching { JSONObject(cleaned) }.getOrNull() ?: return null
        // A code that is present but not numeric becomes 0 through optInt, which differs from null
        // when the code is absent.
        return if (json.has("code")) json.optInt("code") else null
    }
}
