/*
 * Loads one slot's full identity from the credential store. It checks the slot range first, then
 * the readiness of the slot from its source and state, then reads six fields, and finally
 * validates the result, so the caller gets either a complete identity or an exception.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context

import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig

object MiMessageIdentityStore {
    fun load(context: Context, slot: Int = 0): MiMessageIdentity {
        // A slot outside 0..1 throws IllegalArgumentException before any storage is read.
        require(slot in 0 until 2) {
            "Only SIM slots 0 and 1 are supported"
        }
        val source = MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, "identity_source"))
        val state = MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, "identity_state"))
        // Throws IllegalStateException; for example, source maihoku_sim_activation with state
        // awaiting_mixin_credentials fails here, before any field is read.
        check(MiMessageIdentityReadiness.isUsable(source, state)) {
            "SIM activation is complete but Mixin credentials are not ready"
        }
        // validate runs only after all six fields are read, so a missing field fails first with
        // the readField error.
        return MiMessageIdentity(
            mid = readField(context, slot, "mid"),
            token = readField(context, slot, "token"),
            security = readField(context, slot, "security"),
            simId = readField(context, slot, "sim_id"),
            resource = readField(context, slot, "resource"),
            phone = readField(context, slot, "phone"),
        ).also { it.validate() }
    }

    private fun readField(
        context: Context,
        slot: Int,
        name: String,
    ): String {
        // The message uses the 1-based slot number, so slot 0 with no token gives "SIM 1 token is
        // unavailable". Values saved empty were removed by putAll and fail here as well.
        return MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, name))
            ?: error("Mi Message SIM ${slot + 1} $name is unavailable")
    }
}
