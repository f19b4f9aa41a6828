package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import android.content.Intent
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * The SIM identity (ICCID or IMSI) of a slot. Reading it needs a privileged phone permission: a
 * snapshot imported from a privileged process is used when one is saved for the current
 * subscription, otherwise the identity is read here when this process may.
 */
object XiaomiSimIdentityStore {
    fun currentSubscription(context: Context, slot: Int): XiaomiCurrentSimSubscription {
        val info = runCatching {
            context.getSystemService(SubscriptionManager::class.java)?.getActiveSubscriptionInfoForSimSlotIndex(slot)
        }.getOrNull() ?: throw XiaomiActivationException(
            "SIM_CURRENT_SUBSCRIPTION_UNAVAILABLE",
            "No active subscription in SIM slot ${slot + 1}",
        )
        val mccMnc = info.mccString.orEmpty() + info.mncString.orEmpty()
        if (mccMnc.length !in 5..6) {
            throw XiaomiActivationException("SIM_CURRENT_NOT_READY", "The SIM in slot ${slot + 1} has no MCC/MNC yet")
        }
        return XiaomiCurrentSimSubscription(slot, info.subscriptionId, mccMnc)
    }

    fun loadForCurrentSubscription(context: Context, slot: Int): XiaomiSimIdentity {
        val current = currentSubscription(context, slot)
        val snapshot = MiMessageCredentialStore.get(context, key(slot))?.takeIf(String::isNotBlank)?.let(::JSONObject)
        if (snapshot != null) {
            if (snapshot.optInt("subscription_id") != current.subscriptionId || snapshot.optString("mcc_mnc") != current.mccMnc) {
                throw XiaomiActivationException(
                    "SIM_IDENTITY_STALE_SUBSCRIPTION",
                    "The saved SIM identity belongs to another subscription",
                )
            }
            return identity(current, snapshot.optInt("phone_type"), snapshot.optString("iccid"), snapshot.optString("imsi"), "privileged_snapshot")
        }
        val telephony = context.getSystemService(TelephonyManager::class.java)!!.createForSubscriptionId(current.subscriptionId)
        return try {
            @Suppress("DEPRECATION", "HardwareIds", "MissingPermission")
            identity(current, telephony.phoneType, telephony.simSerialNumber, telephony.subscriberId, "telephony")
        } catch (denied: SecurityException) {
            throw XiaomiActivationException(
                "SIM_IDENTITY_FROM_PRIVILEGED_TARGET_REQUIRED",
                "The SIM identity must be imported from a privileged process",
                denied,
            )
        }
    }

    /** Saves a snapshot sent by a privileged process; extras: slot, subscription_id, mcc_mnc, phone_type, iccid, imsi. */
    fun importSnapshot(context: Context, intent: Intent): Boolean {
        val slot = intent.getIntExtra("slot", -1)
        require(slot in 0..1)
        val snapshot = JSONObject()
            .put("subscription_id", intent.getIntExtra("subscription_id", -1))
            .put("mcc_mnc", intent.getStringExtra("mcc_mnc").orEmpty())
            .put("phone_type", intent.getIntExtra("phone_type", TelephonyManager.PHONE_TYPE_NONE))
            .put("iccid", intent.getStringExtra("iccid").orEmpty())
            .put("imsi", intent.getStringExtra("imsi").orEmpty())
        return MiMessageCredentialStore.put(context, key(slot), snapshot.toString())
    }

    fun invalidateSnapshot(context: Context, slot: Int): Boolean {
        require(slot in 0..1)
        return MiMessageCredentialStore.put(context, key(slot), "")
    }

    private fun identity(
        current: XiaomiCurrentSimSubscription,
        phoneType: Int,
        iccid: String?,
        imsi: String?,
        source: String,
    ): XiaomiSimIdentity {
        val mixinSimId = XiaomiSimIdentityAlgorithm.buildSimId(phoneType, iccid, imsi)
        return XiaomiSimIdentity(
            slotIndex = current.slotIndex,
            subscriptionId = current.subscriptionId,
            phoneType = phoneType,
            mixinSimId = mixinSimId,
            simIdHash = XiaomiActivationCrypto.hash16(mixinSimId),
            mccMnc = current.mccMnc,
            simState = TelephonyManager.SIM_STATE_READY,
            iccidLength = iccid?.length ?: 0,
            imsiLength = imsi?.length ?: 0,
            source = source,
        )
    }

    private fun key(slot: Int) = "privileged_sim_identity_slot_$slot"
}
