package io.github.prireno.maihoku.features.mimessage.core

/**
 * Per-SIM storage keys, and the hosts of the Xiaomi account and Push services. The hosts can be
 * pointed elsewhere with system properties (the stand-in servers in stubs/ use this).
 */
object MiMessageConfig {
    /** Slot 0 and "mid" give "sim0_mid". */
    fun simKey(slot: Int, name: String): String = "sim${slot}_$name"

    /** host[:port] of the account service, reached over HTTPS. */
    val accountHost: String
        get() = System.getProperty("maihoku.xiaomi.account.host") ?: "api.account.xiaomi.com"

    /** host:port of a Push endpoint that replaces the resolver, system DNS and built-in addresses. */
    val pushEndpoint: String?
        get() = System.getProperty("maihoku.xiaomi.push.endpoint")
}
