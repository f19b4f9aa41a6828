package io.github.prireno.maihoku.features.mimessage.transport

/** XML text for attribute values built by hand in the XMPP stanzas. */
internal object MiMessageXml {
    fun escape(value: String): String = buildString(value.length) {
        value.forEach { char ->
            when (char) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                '"' -> append("&quot;")
                '\'' -> append("&apos;")
                else -> append(char)
            }
        }
    }
}
