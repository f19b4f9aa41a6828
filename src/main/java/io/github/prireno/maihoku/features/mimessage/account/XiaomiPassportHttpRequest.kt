/*
 * Holds the parts of one HTTP request. Its toString prints only the URL host and path, the form
 * keys, the cookie names and whether a user agent is set.
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.net.URL

data class XiaomiPassportHttpRequest(
    val url: String,
    val method: String,
    val form: Map<String, String>,
    val cookies: Map<String, String>,
    val userAgent: String,
) {
    override fun toString(): String {
        val safeUrl = runCatching {
            // A URL that fails to parse prints as <invalid>.
            URL(url).host + URL(url).path
        }.getOrDefault("<invalid>")
        return "XiaomiPassportHttpRequest(" +
            "method=$method, url=$safeUrl, formKeys=${form.keys}, " +
            "cookieNames=${cookies.keys}, userAgentPresent=${userAgent.isNotBlank()})"
    }
}
