/*
 * Holds one activation call: its target URL, its form fields and an optional vkey1.
 */
package io.github.prireno.maihoku.features.mimessage.account

import java.net.URL

data class XiaomiActivationHttpRequest(
    val url: String,
    val form: Map<String, String>,
    val vkey1: String? = null,
) {
    override fun toString(): String {
        // Only the host and path are printed, so query strings, form values and vkey1 never reach
        // logs.
        val safeUrl = runCatching { URL(url).host + URL(url).path }.getOrDefault("<invalid>")
        return "XiaomiActivationHttpRequest(url=$safeUrl, formKeys=${form.keys}, vkey1Present=${!vkey1.isNullOrBlank()})"
    }
}
