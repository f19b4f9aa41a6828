/*
 * Holds a hashed device id, its source name and the OAID; toString masks the hash and leaves out
 * the OAID.
 */
package io.github.prireno.maihoku.features.mimessage.account

class XiaomiDeviceIdentifiers(val deviceIdHash: String, val source: String, internal val oaid: String?) {
    override fun toString(): String = "XiaomiDeviceIdentifiers(source=$source, deviceIdHash=masked)"
}
