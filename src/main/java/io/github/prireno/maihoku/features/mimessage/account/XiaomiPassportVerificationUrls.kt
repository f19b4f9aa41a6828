/*
 * Checks that a Passport verification URL is HTTPS on a Xiaomi host and returns it in ASCII form.
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.net.URI

object XiaomiPassportVerificationUrls {
    fun requireOfficial(url: String): String {
        // A malformed string makes the URI constructor throw URISyntaxException before any check
        // runs.
        val uri = URI(url)
        // A URI with no host yields an empty string here, which then fails the host test.
        val host = uri.host.orEmpty().lowercase()
        // The leading dot in each suffix rejects look-alikes such as evilxiaomi.com while still
        // accepting subdomains.
        val allowedHost = host == "xiaomi.com" || host.endsWith(".xiaomi.com") || host == "mi.com" || host.endsWith(".mi.com")
        // Port -1 means the URL names no port, so only the default or 443 passes, and embedded
        // user info is refused.
        require(
            uri.scheme.equals("https", ignoreCase = true) &&
                allowedHost &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443),
        ) { "Passport verification URL is not an official HTTPS Xiaomi URL" }
        return uri.toASCIIString()
    }
}
