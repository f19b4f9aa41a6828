package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import android.content.SharedPreferences

import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig

object MiMessageCredentialStore {
    private const val PREFERENCES_NAME = "maihoku_mx_credentials"

    fun get(context: Context, key: String): String? {
        return preferences(context).getString(key, null)
    }

    fun put(context: Context, key: String, value: String): Boolean {
        return putAll(context, mapOf(key to value))
    }

    /**
     * Empty values remove the key instead of storing "", so a later get returns null. All changes
     * go in one commit, and the result is false if the write fails.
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

    /**
     * Synchronized so that concurrent callers cannot run the one-time migration twice. Once
     * schema_version is 1 or more, the stored entries are returned as they are.
     */
    @Synchronized
    private fun preferences(context: Context): SharedPreferences {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        if (preferences.getInt("schema_version", 0) >= 1) {
            return preferences
        }
        // Migrate older per-slot entries to schema version 1.
        val editor = preferences.edit()
        repeat(2) { slot ->
            val stateKey = MiMessageConfig.simKey(slot, "identity_state")
            val activationSimKey = MiMessageConfig.simKey(slot, "activation_sim_id_hash")
            val userIdKey = MiMessageConfig.simKey(slot, "sim_user_id")
            if (preferences.getString(stateKey, null) == "m2c_pending") {
                editor.putString(stateKey, MiMessageIdentityReadiness.AWAITING_MIXIN_CREDENTIALS)
            }
            val passToken = preferences.getString(MiMessageConfig.simKey(slot, "sim_pass_token"), null)
            // Backfill happens only for slots with a non-blank pass token. Keys that already exist
            // are never overwritten.
            if (!passToken.isNullOrBlank()) {
                if (!preferences.contains(activationSimKey)) {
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
        // If the commit fails, check throws and schema_version stays unset, so the migration runs
        // again on the next call.
        check(editor.putInt("schema_version", 1).commit()) {
            "Could not migrate Mi Message credential storage"
        }
        return preferences
    }
}
