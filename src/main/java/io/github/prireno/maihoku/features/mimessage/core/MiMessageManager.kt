/*
 * Keeps the Mi Message on/off flag, the push connection state and the bound SIM identity in one
 * private SharedPreferences file, and drives MiMessageCoreService through intents that carry an
 * action and extras. start sets the flag before it starts the service. resumeIfEnabled,
 * requestPresence and queueOutgoing read the flag first and do nothing when it is off. State
 * writes use commit so that a failed write can be raised as an exception. runtimeSnapshot reads
 * all values back and lets MiMessageRuntimeStatus decide whether a stored live state still counts.
 * invalidateBindingIfChanged compares the bound SIM with the current one and, on a mismatch,
 * disables the feature, records why and stops the service.
 */
package io.github.prireno.maihoku.features.mimessage.core

import android.content.Context
import android.content.Intent
import android.os.Process

import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.presence.MiMessagePresencePolicy

object MiMessageManager {
    private const val TAG = "MiMessageManager"
    private const val PREFS = "maihoku_mx_runtime"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PUSH_STATE = "push_state"
    private const val KEY_PUSH_UPDATED_AT = "push_updated_at"
    /**
     * The process id is stored next to the state so that runtimeSnapshot can tell a state written
     * by this process from one left by an earlier process.
     */
    private const val KEY_PUSH_PROCESS_ID = "push_process_id"
    private const val KEY_BOUND_SUBSCRIPTION_ID = "bound_subscription_id"
    private const val KEY_BOUND_SIM_HASH = "bound_sim_hash"

    /**
     * Reads false when nothing has been stored yet, so a fresh install counts as disabled.
     */
    fun isEnabled(context: Context): Boolean =
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    /**
     * The order matters. The flag is set first, then CONNECTING is recorded, then the service is
     * started. On any failure the flag is cleared and FAILED is recorded. That write is wrapped in
     * runCatching so that a second storage error cannot replace the original one, which is then
     * rethrown.
     */
    fun start(context: Context) {
        val appContext = context.applicationContext
        try {
            enable(appContext)
            recordPushState(appContext, MiMessageRuntimeStatus.CONNECTING)
            startService(appContext)
        } catch (startupError: Throwable) {
            disableAfterFatalError(appContext)
            runCatching { recordPushState(appContext, MiMessageRuntimeStatus.FAILED) }
            throw startupError
        }
    }

    /**
     * Returns false without touching any state when the feature is disabled. If the service fails
     * to start, the flag stays on, but DISCONNECTED is recorded before the error is rethrown.
     */
    fun resumeIfEnabled(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) return false
        return try {
            startService(appContext)
            true
        } catch (startupError: Throwable) {
            recordPushState(appContext, MiMessageRuntimeStatus.DISCONNECTED)
            throw startupError
        }
    }

    private fun startService(context: Context) {
        val intent = Intent(context, MiMessageCoreService::class.java)
            .setAction("io.github.prireno.maihoku.action.START_MI_MESSAGE")
        context.startForegroundService(intent)
    }

    /**
     * The flag is cleared before anything else. The finally block makes sure the service is
     * stopped even if writing DISCONNECTED throws.
     */
    fun stop(context: Context) {
        val appContext = context.applicationContext
        disable(appContext)
        try {
            recordPushState(appContext, MiMessageRuntimeStatus.DISCONNECTED)
        } finally {
            appContext.stopService(Intent(appContext, MiMessageCoreService::class.java))
        }
    }

    /**
     * A number that fails normalization is dropped without a log line. Only the digit count is
     * logged, not the number. The intent carries the caller's original phoneNumber, not the
     * normalized form.
     */
    fun requestPresence(context: Context, phoneNumber: String) {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) {
            MaiHokuLog.d(TAG, "Ignored Presence request because Mi Message is disabled")
            return
        }
        val normalizedPhone = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return
        val digits = normalizedPhone.count { it.isDigit() }
        MaiHokuLog.d(TAG, "Starting Core Service for Presence request recipient_digits=$digits")
        val intent = Intent(appContext, MiMessageCoreService::class.java)
            .setAction(MiMessageInboxBridge.ACTION_QUERY_PRESENCE)
            .putExtra(MiMessageInboxBridge.KEY_PRESENCE_PHONE, phoneNumber)
        appContext.startForegroundService(intent)
    }

    /**
     * Returns false only when the feature is disabled. Any bad argument throws
     * IllegalArgumentException from require instead. The requestId must be 16 to 64 letters,
     * digits, underscores or hyphens, so a 15-character id fails. The body must be 1 to 8192
     * UTF-16 chars.
     */
    fun queueOutgoing(
        context: Context,
        requestId: String,
        hostPackage: String,
        phoneNumber: String,
        body: String,
    ): Boolean {
        val appContext = context.applicationContext
        if (!isEnabled(appContext)) return false
        require(MiMessageInboxBridge.isSupportedHost(hostPackage))
        require(requestId.matches(Regex("[A-Za-z0-9_-]{16,64}")))
        require(MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) != null)
        require(body.isNotEmpty() && body.length <= 8_192)
        appContext.startForegroundService(
            Intent(appContext, MiMessageCoreService::class.java)
                .setAction(MiMessageInboxBridge.ACTION_QUEUE_OUTGOING)
                .putExtra(MiMessageInboxBridge.KEY_OUTGOING_REQUEST_ID, requestId)
                .putExtra("outgoing_host_package", hostPackage)
                .putExtra("outgoing_phone", phoneNumber)
                .putExtra("outgoing_body", body),
        )
        return true
    }

    /**
     * The state, the wall-clock time in milliseconds and the current pid are written in one
     * commit. If commit returns false, IllegalStateException is thrown.
     */
    fun recordPushState(context: Context, state: String) {
        if (!preferences(context).edit()
                .putString(KEY_PUSH_STATE, state)
                .putLong(KEY_PUSH_UPDATED_AT, System.currentTimeMillis())
                .putInt(KEY_PUSH_PROCESS_ID, Process.myPid())
                .commit()
        ) {
            throw IllegalStateException("Could not persist Mi Message Push runtime state")
        }
    }

    /**
     * The subscription id must be positive and the hash exactly 16 allowed characters. check
     * throws IllegalStateException if the commit fails.
     */
    fun recordBoundIdentity(context: Context, subscriptionId: Int, simIdHash: String) {
        require(subscriptionId > 0)
        require(simIdHash.matches(Regex("[A-Za-z0-9_-]{16}")))
        check(preferences(context).edit()
            .putInt(KEY_BOUND_SUBSCRIPTION_ID, subscriptionId)
            .putString(KEY_BOUND_SIM_HASH, simIdHash)
            .commit()) {
            "Could not persist the SIM identity bound to the Push connection"
        }
    }

    /**
     * A missing state reads as DISCONNECTED, and the elvis also covers a stored null. The pid and
     * subscription default to -1 and updatedAt defaults to 0. The stored state is passed through
     * effectiveState rather than returned raw.
     */
    fun runtimeSnapshot(context: Context): Snapshot {
        val prefs = preferences(context)
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        val storedState = prefs.getString(KEY_PUSH_STATE, MiMessageRuntimeStatus.DISCONNECTED)
            ?: MiMessageRuntimeStatus.DISCONNECTED
        return Snapshot(
            enabled = enabled,
            pushState = MiMessageRuntimeStatus.effectiveState(
                enabled = enabled,
                storedState = storedState,
                storedProcessId = prefs.getInt(KEY_PUSH_PROCESS_ID, -1),
                currentProcessId = Process.myPid(),
            ),
            updatedAt = prefs.getLong(KEY_PUSH_UPDATED_AT, 0L),
            boundSubscriptionId = prefs.getInt(KEY_BOUND_SUBSCRIPTION_ID, -1),
            boundSimIdHash = prefs.getString(KEY_BOUND_SIM_HASH, null),
        )
    }

    /**
     * Returns false when the feature is disabled or no subscription has been bound. A missing or
     * non-positive current subscription gives SIM_IDENTITY_UNAVAILABLE. A different subscription
     * gives SIM_CHANGED. The same subscription with both hashes present and different also gives
     * SIM_CHANGED. A hash that is blank on either side is not treated as a mismatch. Example:
     * bound 3, current 3, current hash null gives false.
     */
    fun invalidateBindingIfChanged(
        context: Context,
        currentSubscriptionId: Int?,
        currentSimIdHash: String?,
    ): Boolean {
        val snapshot = runtimeSnapshot(context)
        if (!snapshot.enabled || snapshot.boundSubscriptionId <= 0) return false
        val replacementState = when {
            currentSubscriptionId == null || currentSubscriptionId <= 0 ->
                MiMessageRuntimeStatus.SIM_IDENTITY_UNAVAILABLE
            currentSubscriptionId != snapshot.boundSubscriptionId ||
                (!currentSimIdHash.isNullOrBlank() &&
                    !snapshot.boundSimIdHash.isNullOrBlank() &&
                    currentSimIdHash != snapshot.boundSimIdHash) ->
                MiMessageRuntimeStatus.SIM_CHANGED
            else -> return false
        }
        disable(context)
        recordPushState(context, replacementState)
        context.applicationContext.stopService(Intent(context, MiMessageCoreService::class.java))
        return true
    }

    /**
     * Accepts only the two SIM states. Unlike invalidateBindingIfChanged, it does not stop the
     * service.
     */
    fun disableForSimChange(context: Context, state: String) {
        require(
            state == MiMessageRuntimeStatus.SIM_CHANGED ||
                state == MiMessageRuntimeStatus.SIM_IDENTITY_UNAVAILABLE,
        )
        disable(context)
        recordPushState(context, state)
    }

    /**
     * Works the same as disableForSimChange but also allows FAILED.
     */
    fun disableForStartupFailure(context: Context, state: String) {
        require(
            state == MiMessageRuntimeStatus.FAILED ||
                state == MiMessageRuntimeStatus.SIM_CHANGED ||
                state == MiMessageRuntimeStatus.SIM_IDENTITY_UNAVAILABLE,
        )
        disable(context)
        recordPushState(context, state)
    }

    internal fun enable(context: Context) {
        if (!preferences(context).edit().putBoolean(KEY_ENABLED, true).commit()) {
            throw IllegalStateException("Could not persist Mi Message enabled state")
        }
    }

    internal fun disableAfterFatalError(context: Context) {
        disable(context)
    }

    /**
     * The commit result is ignored here, unlike in enable, so a failed disable does not throw.
     */
    private fun disable(context: Context) {
        preferences(context).edit().putBoolean(KEY_ENABLED, false).commit()
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Snapshot(
        val enabled: Boolean,
        val pushState: String,
        val updatedAt: Long,
        val boundSubscriptionId: Int,
        val boundSimIdHash: String?,
    )
}
