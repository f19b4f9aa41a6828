package io.github.prireno.maihoku.features.wifi.policy

internal object WifiPendingToken {
    // Tokens whose timestamp is in the future or older than 20 seconds are rejected.
    fun mode(raw: String?, boot: Int, now: Long): WifiSecurityMode? =
        raw?.split(':')?.takeIf { it.size == 4 && boot >= 0 }
            ?.takeIf { it[1].toIntOrNull() == boot &&
                it[2].toLongOrNull()?.let { t -> t >= 0 && t <= now && now - t <= 20_000L } == true &&
                it[3].isNotBlank()
            }?.let { tokens -> WifiSecurityMode.entries.find { it.value == tokens[0] } }
}
