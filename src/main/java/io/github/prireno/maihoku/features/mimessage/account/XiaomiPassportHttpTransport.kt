/*
 * A single-method seam that sends one Passport request and returns its response.
 */
package io.github.prireno.maihoku.features.mimessage.account

fun interface XiaomiPassportHttpTransport {
    fun execute(request: XiaomiPassportHttpRequest): XiaomiPassportHttpResponse
}
