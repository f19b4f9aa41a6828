/*
 * Function interface that takes the original sender's JID and packet id, so a lambda can implement
 * it.
 */
package io.github.prireno.maihoku.features.mimessage.message

import java.io.IOException

fun interface MiMessageReceivedAckSender {
    /**
     * Declares IOException so that Java callers must catch it or pass it on.
     */
    @Throws(IOException::class)
    fun send(originalSenderJid: String, originalPacketId: String)
}
