/*
 * Keeps an in-progress SIM activation for slot 0 or 1 as flat string entries in the credential
 * store, so it can be rebuilt later. save writes every field under a pending_ key built by
 * MiMessageConfig.simKey. load reads those keys back and rebuilds the attempt, device and key-pair
 * objects. markSmsState changes only the SMS state entry, and clear blanks every entry. The suffix
 * names in save, load and clear must stay aligned, because load returns null whenever a required
 * entry is absent.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context

import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig

object XiaomiActivationPendingStore {
    /**
     * Returns whatever the store's putAll reports. A null oaid or gateway is stored as an empty
     * string, and the SMS state always starts as prepared.
     */
    fun save(
        context: Context,
        attempt: SimActivationAttempt,
        device: XiaomiDeviceIdentifiers,
        mixinSimId: String,
        phoneType: Int,
        vkeys: XiaomiVKeyPair,
    ): Boolean {
        // Only two slots are supported. load checks the mixin prefix again before it accepts a
        // stored record.
        require(attempt.slotIndex in 0..1)
        require(mixinSimId.startsWith("1,") || mixinSimId.startsWith("2,")) {
            "Mixin sim_id must use the original MiuiMms slot prefix"
        }
        return MiMessageCredentialStore.putAll(
            context,
            mapOf(
                MiMessageConfig.simKey(attempt.slotIndex, "pending_sim_hash") to attempt.simIdHash,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_mixin_sim_id") to mixinSimId,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_phone_type") to phoneType.toString(),
                MiMessageConfig.simKey(attempt.slotIndex, "pending_device_hash") to attempt.deviceIdHash,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_device_source") to device.source,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_oaid") to device.oaid.orEmpty(),
                MiMessageConfig.simKey(attempt.slotIndex, "pending_subscription_id") to attempt.subscriptionId.toString(),
                MiMessageConfig.simKey(attempt.slotIndex, "pending_mcc_mnc") to attempt.mccMnc,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_activation_host") to attempt.activationHost,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_gateway") to attempt.gatewayNumber.orEmpty(),
                MiMessageConfig.simKey(attempt.slotIndex, "pending_trace_id") to attempt.traceId,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_t2") to attempt.t2,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_feature") to attempt.feature.toString(),
                MiMessageConfig.simKey(attempt.slotIndex, "pending_vkey1") to vkeys.vkey1,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_vkey2") to vkeys.vkey2,
                MiMessageConfig.simKey(attempt.slotIndex, "pending_sms_state") to "prepared",
            ),
        )
    }

    /**
     * Returns null unless every required entry exists and parses. Phone type, gateway, oaid,
     * device source and SMS state are optional and fall back to -1, null, null,
     * restored_pending_attempt and prepared.
     */
    fun load(context: Context, slot: Int): XiaomiPendingActivation? {
        require(slot in 0..1)
        val simHash = get(context, slot, "sim_hash") ?: return null
        val mixinSimId = get(context, slot, "mixin_sim_id") ?: return null
        // An empty mixin id, as written by clear, fails this check, so a cleared slot loads as
        // null.
        if (!mixinSimId.startsWith("1,") && !mixinSimId.startsWith("2,")) return null
        val phoneType = get(context, slot, "phone_type")?.toIntOrNull() ?: -1
        val deviceHash = get(context, slot, "device_hash") ?: return null
        // save stores subscription_id and feature as text. A value that is not an Int, for example
        // "abc", drops the whole record.
        val subscriptionId = get(context, slot, "subscription_id")?.toIntOrNull() ?: return null
        val mccMnc = get(context, slot, "mcc_mnc") ?: return null
        val host = get(context, slot, "activation_host") ?: return null
        val traceId = get(context, slot, "trace_id") ?: return null
        val t2 = get(context, slot, "t2") ?: return null
        val feature = get(context, slot, "feature")?.toIntOrNull() ?: return null
        val vkey1 = get(context, slot, "vkey1") ?: return null
        val vkey2 = get(context, slot, "vkey2") ?: return null
        // Any exception thrown while constructing the attempt becomes a null result instead of
        // reaching the caller.
        val attempt = runCatching {
            SimActivationAttempt(
                slotIndex = slot,
                subscriptionId = subscriptionId,
                simIdHash = simHash,
                deviceIdHash = deviceHash,
                mccMnc = mccMnc,
                activationHost = host,
                gatewayNumber = get(context, slot, "gateway")?.takeIf(String::isNotBlank),
                traceId = traceId,
                t2 = t2,
                feature = feature,
            )
        }.getOrNull() ?: return null
        // The key pair gets the same treatment: if its constructor throws, load returns null.
        val vkeys = runCatching { XiaomiVKeyPair(vkey1, vkey2) }.getOrNull() ?: return null
        // Records saved without a device source get a fixed marker value, so they can be told
        // apart from freshly built identifiers.
        val device = XiaomiDeviceIdentifiers(
            deviceIdHash = deviceHash,
            source = get(context, slot, "device_source") ?: "restored_pending_attempt",
            oaid = get(context, slot, "oaid")?.takeIf(String::isNotBlank),
        )
        return XiaomiPendingActivation(
            attempt = attempt,
            device = device,
            mixinSimId = mixinSimId,
            phoneType = phoneType,
            vkeys = vkeys,
            smsState = get(context, slot, "sms_state") ?: "prepared",
        )
    }

    /**
     * Compares the pending record's slot, subscription, MCC/MNC, SIM hash, mixin id and phone type
     * with a live identity. The transfer policy makes the actual decision.
     */
    fun matchesIdentity(pending: XiaomiPendingActivation, identity: XiaomiSimIdentity): Boolean =
        XiaomiSimIdentityTransferPolicy.matchesPendingIdentity(
            slot = pending.attempt.slotIndex,
            subscriptionId = pending.attempt.subscriptionId,
            mccMnc = pending.attempt.mccMnc,
            simIdHash = pending.attempt.simIdHash,
            mixinSimId = pending.mixinSimId,
            phoneType = pending.phoneType,
            identity = identity,
        )

    /**
     * Writes only the state entry and does not check that a pending record exists for the slot.
     * Any state outside the four allowed names throws.
     */
    fun markSmsState(context: Context, slot: Int, state: String): Boolean {
        require(slot in 0..1)
        require(state in setOf("prepared", "sending", "sent", "failed"))
        return MiMessageCredentialStore.put(context, MiMessageConfig.simKey(slot, "pending_sms_state"), state)
    }

    /**
     * Overwrites each entry with an empty string instead of removing it. The suffix list mirrors
     * the keys that save writes, so a new field must be added here as well, or clear will leave it
     * behind.
     */
    fun clear(context: Context, slot: Int): Boolean {
        require(slot in 0..1)
        val suffixes = listOf(
            "sim_hash",
            "mixin_sim_id",
            "phone_type",
            "device_hash",
            "device_source",
            "oaid",
            "subscription_id",
            "mcc_mnc",
            "activation_host",
            "gateway",
            "trace_id",
            "t2",
            "feature",
            "vkey1",
            "vkey2",
            "sms_state",
        )
        return MiMessageCredentialStore.putAll(
            context,
            suffixes.associate {
                MiMessageConfig.simKey(slot, "pending_$it") to ""
            },
        )
    }

    /**
     * Adds the pending_ prefix, so callers pass the bare suffix, as in clear's list.
     */
    private fun get(context: Context, slot: Int, suffix: String): String? =
        MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, "pending_$suffix"))
}
