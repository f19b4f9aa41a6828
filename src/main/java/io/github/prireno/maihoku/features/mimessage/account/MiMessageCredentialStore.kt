/*
 * Keeps each SIM slot's Mi Message credentials in one private SharedPreferences file, with every
 * key built by MiMessageConfig.simKey from a slot and a field name. All reads and writes go
 * through preferences(), which migrates older entries to schema version 1 on first access and then
 * returns the store. Writes are batched by putAll and committed synchronously, so each save
 * reports success as a Boolean. A slot is filled in two steps: saveSimActivation stores the SIM
 * user and marks the identity as awaiting Mixin credentials, then saveMixinCredentials adds the
 * Mixin fields and marks it ready.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import android.content.SharedPreferences

import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig

object MiMessageCredentialStore {
    /**
     * Besides the slot keys, this file also holds the unprefixed schema_version entry used by the
     * migration.
     */
    private const val PREFERENCES_NAME = "maihoku_mx_credentials"

    fun get(context: Context, key: String): String? {
        return preferences(context).getString(key, null)
    }

    fun put(context: Context, key: String, value: String): Boolean {
        return putAll(context, mapOf(key to value))
    }

    /**
     * An empty value removes its key instead of storing it, so map of "a" to "" deletes "a" and
     * later reads give null. commit is synchronous, and its result is what every save method
     * returns.
     */
    fun putAll(context: Context, values: Map<String, String>): Boolean {
        val editor = preferences(context).edit()
        values.forEach { (key, value) ->
            if (value.isEmpty()) {
                editor.remove(key)
            } else {
                editor.putString(key, value)
            }
        }
        return editor.commit()
    }

    /** The SIM user activated in this slot, or null when none is saved or it belongs to another SIM. */
    fun loadSimUser(context: Context, slotIndex: Int, simIdHash: String): XiaomiSimUserCredentials? {
        // If another SIM now sits in the slot, or no hash was saved, null compares unequal to
        // simIdHash and no user is returned, even when the user id and pass token are still
        // stored.
        if (get(context, MiMessageConfig.simKey(slotIndex, "activation_sim_id_hash")) != simIdHash) return null
        val userId = get(context, MiMessageConfig.simKey(slotIndex, "sim_user_id")) ?: return null
        val passToken = get(context, MiMessageConfig.simKey(slotIndex, "sim_pass_token")) ?: return null
        return XiaomiSimUserCredentials(userId, passToken)
    }

    /** Saves the activated SIM user; the identity then waits for its Mixin credentials. */
    fun saveSimActivation(
        context: Context,
        slotIndex: Int,
        simIdHash: String,
        deviceIdHash: String,
        cellPhone: String,
        simId: String,
        simUser: XiaomiSimUserCredentials,
    ): Boolean = putAll(
        context,
        mapOf(
            "activation_sim_id_hash" to simIdHash,
            "activation_device_id_hash" to deviceIdHash,
            "phone" to cellPhone,
            "sim_id" to simId,
            "sim_user_id" to simUser.userId,
            "sim_pass_token" to simUser.passToken,
            "identity_source" to "maihoku_sim_activation",
            "identity_state" to MiMessageIdentityReadiness.AWAITING_MIXIN_CREDENTIALS,
        ).mapKeys { MiMessageConfig.simKey(slotIndex, it.key) },
    )

    /** Saves the Mixin credentials and marks the slot's identity ready. */
    fun saveMixinCredentials(
        context: Context,
        slotIndex: Int,
        credentials: XiaomiMixinServiceCredentials,
        resource: String,
    ): Boolean = putAll(
        context,
        mapOf(
            "mid" to credentials.mid,
            "token" to credentials.userToken,
            "security" to credentials.userSecurity,
            "cid" to credentials.userCid,
            "resource" to resource,
            "identity_state" to MiMessageIdentityReadiness.READY,
        ).mapKeys { MiMessageConfig.simKey(slotIndex, it.key) },
    )

    /** The slot's Mixin resource name, made once as "MX" and 10 random letters or digits. */
    @Synchronized
    fun getOrCreateResource(context: Context, slotIndex: Int): String {
        // Synchronized on the object, so two callers cannot each create and save a different
        // resource for the same slot.
        val key = MiMessageConfig.simKey(slotIndex, "resource")
        get(context, key)?.let { return it }
        // The alphabet has 26 + 26 + 10 = 62 characters, and each of the 10 picks uses
        // SecureRandom.
        val alphabet = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        val random = java.security.SecureRandom()
        val resource = "MX" + (1..10).map { alphabet[random.nextInt(alphabet.size)] }.joinToString("")
        // Throws IllegalStateException when the commit fails, so a resource is never returned
        // without also being saved.
        check(put(context, key, resource)) { "Could not save the Mixin resource" }
        return resource
    }

    /**
     * Synchronized so that only one thread runs the migration at a time; it shares the object's
     * lock with getOrCreateResource, which calls it while already holding that lock.
     */
    @Synchronized
    private fun preferences(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // A missing schema_version reads as 0, so any store not yet migrated goes through the
        // steps below once.
        if (preferences.getInt("schema_version", 0) >= 1) {
            return preferences
        }
        // Migrate older per-slot entries to schema version 1.
        val editor = preferences.edit()
        // Only slots 0 and 1 are migrated, matching the slot range accepted by the identity store.
        repeat(2) { slot ->
            val stateKey = MiMessageConfig.simKey(slot, "identity_state")
            val activationSimKey = MiMessageConfig.simKey(slot, "activation_sim_id_hash")
            val userIdKey = MiMessageConfig.simKey(slot, "sim_user_id")
            // The older state value "m2c_pending" becomes AWAITING_MIXIN_CREDENTIALS, so isUsable
            // keeps rejecting such a slot.
            if (preferences.getString(stateKey, null) == "m2c_pending") {
                editor.putString(stateKey, MiMessageIdentityReadiness.AWAITING_MIXIN_CREDENTIALS)
            }
            val passToken = preferences.getString(MiMessageConfig.simKey(slot, "sim_pass_token"), null)
            // Activation fields are filled in only for slots that hold a non-blank pass token.
            if (!passToken.isNullOrBlank()) {
                if (!preferences.contains(activationSimKey)) {
                    // An old sim_id counts as the activation hash only when it is exactly 16
                    // characters from A-Z, a-z, 0-9, '_' and '-'; otherwise no hash is written and
                    // loadSimUser returns null for that slot.
                    val oldStoredSimId = preferences.getString(MiMessageConfig.simKey(slot, "sim_id"), null)
                        ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{16}")) }
                    if (oldStoredSimId != null) {
                        editor.putString(activationSimKey, oldStoredSimId)
                    }
                }
                if (!preferences.contains(userIdKey)) {
                    preferences.getString(MiMessageConfig.simKey(slot, "mid"), null)
                        ?.takeIf { it.isNotBlank() }
                        ?.let { editor.putString(userIdKey, it) }
                }
            }
        }
        // The checks above read from preferences, not from the editor, so they see only the old
        // values. The version is committed together with the migrated entries, so if the commit
        // fails nothing is saved and the next call tries again.
        check(editor.putInt("schema_version", 1).commit()) {
            "Could not migrate Mi Message credential storage"
        }
        return preferences
    }
}
