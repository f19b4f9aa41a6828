/*
 * Carries four Mixin service credential strings as a single value type.
 */
package io.github.prireno.maihoku.features.mimessage.account

data class XiaomiMixinServiceCredentials(
    val mid: String,
    val userToken: String,
    val userSecurity: String,
    val userCid: String
) {
    /**
     * Prints masked for every field, so logging an instance shows none of the values.
     */
    override fun toString(): String = "XiaomiMixinServiceCredentials(mid=masked, userToken=masked, userSecurity=masked, userCid=masked)"
}
