package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import java.util.UUID

/**
 * The device id the account service's sign-in knows this install by: a random id made once and
 * kept in MaiHoku's private storage, sent as its 16-character hash.
 */
object XiaomiAccountSdkDeviceIdProvider {
    private const val KEY = "account_sdk_device_id"

    @Synchronized
    fun resolve(context: Context): String {
        val stored = MiMessageCredentialStore.get(context, KEY) ?: UUID.randomUUID().toString().also {
            check(MiMessageCredentialStore.put(context, KEY, it)) { "Could not save the account device id" }
        }
        return XiaomiActivationCrypto.hash16(stored)
    }
}
