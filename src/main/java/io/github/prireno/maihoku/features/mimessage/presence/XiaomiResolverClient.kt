package io.github.prireno.maihoku.features.mimessage.presence

import android.content.Context
import android.net.Network
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import java.net.InetAddress

/**
 * First source of Push endpoints, ahead of the system lookup and the built-in addresses: the
 * endpoint set in MiMessageConfig.pushEndpoint ("host:port"). The service's own HTTP resolver is
 * not reproduced, so without a setting this source is empty and the other sources are used.
 */
object XiaomiResolverClient {
    data class Endpoint(val address: InetAddress, val port: Int)

    fun resolve(context: Context, network: Network?, host: String, networkTag: String): List<Endpoint> {
        val configured = MiMessageConfig.pushEndpoint?.takeIf(String::isNotBlank) ?: return emptyList()
        val name = configured.substringBeforeLast(':')
        val port = configured.substringAfterLast(':').toInt()
        return InetAddress.getAllByName(name).map { Endpoint(it, port) }
    }
}
