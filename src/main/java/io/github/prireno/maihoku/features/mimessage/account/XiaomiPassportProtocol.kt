package io.github.prireno.maihoku.features.mimessage.account

import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import java.net.URI

/** Where Passport requests may go: official HTTPS Xiaomi hosts, or the configured account host. */
object XiaomiPassportProtocol {
    fun requireOfficialHttpsUrl(url: String): String {
        val uri = URI(url)
        if (uri.scheme.equals("https", ignoreCase = true) && uri.userInfo == null &&
            uri.rawAuthority == MiMessageConfig.accountHost
        ) {
            return uri.toASCIIString()
        }
        return XiaomiPassportVerificationUrls.requireOfficial(url)
    }
}
