package io.github.prireno.maihoku.features.mimessage.account

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import io.github.prireno.maihoku.features.mimessage.core.MiMessageManager
import io.github.prireno.maihoku.features.mimessage.core.XiaomiSimAccountStatusPolicy
import io.github.prireno.maihoku.features.mimessage.ui.PassportCaptchaActivity
import io.github.prireno.maihoku.features.mimessage.ui.XiaomiSimActivationActivity

/**
 * The account operations the account bridge runs for the host apps, each answering a Bundle with
 * "result" ("success", "verification_required" or "failed") and, on failure, "error_kind".
 */
object XiaomiSimAccountBridge {
    fun status(context: Context, slot: Int): Bundle {
        require(slot in 0..1)
        val identity = runCatching { XiaomiSimIdentityStore.loadForCurrentSubscription(context, slot) }.getOrNull()
        val storedHash = MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, "activation_sim_id_hash"))
        val simUser = identity?.let { MiMessageCredentialStore.loadSimUser(context, slot, it.simIdHash) }
        val activation = XiaomiSimAccountStatusPolicy.activationStatus(
            currentSimIdentityAvailable = identity != null,
            storedActivationSimHash = storedHash,
            currentSimHash = identity?.simIdHash,
            matchingSimUserAvailable = simUser != null,
        )
        val mixinReady = XiaomiSimAccountStatusPolicy.isMixinReady(
            activationStatus = activation,
            identityState = MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, "identity_state")),
            requiredFieldsPresent = runCatching { MiMessageIdentityStore.load(context, slot) }.isSuccess,
        )
        val runtime = MiMessageManager.runtimeSnapshot(context)
        return success().apply {
            putString("activation_status", activation)
            putBoolean("sim_identity_available", identity != null)
            putBoolean("sim_identity_mismatch", activation == XiaomiSimAccountStatusPolicy.SIM_MISMATCH)
            putBoolean("sim_user_available", simUser != null)
            putBoolean("mixin_ready", mixinReady)
            putBoolean("challenge_pending", XiaomiPassportChallengeStore.load(context, slot) != null)
            putBoolean("runtime_enabled", runtime.enabled)
            putString("push_state", runtime.pushState)
        }
    }

    /** Signs the activated SIM user in again, with the answer to a pending challenge if one was given. */
    fun refreshMixinCredentials(context: Context, slot: Int): Bundle {
        val identity = XiaomiSimIdentityStore.loadForCurrentSubscription(context, slot)
        val deviceHash = MiMessageCredentialStore.get(context, MiMessageConfig.simKey(slot, "activation_device_id_hash"))
            ?: throw XiaomiActivationException("SIM_ACTIVATION_CREDENTIALS_MISSING", "This SIM has not been activated")
        val challenge = XiaomiPassportChallengeStore.load(context, slot)?.takeIf { it.simIdHash == identity.simIdHash }
        val session = XiaomiSimActivationSession(
            context = context,
            attempt = SimActivationAttempt(
                slotIndex = slot,
                subscriptionId = identity.subscriptionId,
                simIdHash = identity.simIdHash,
                deviceIdHash = deviceHash,
                mccMnc = identity.mccMnc,
                activationHost = MiMessageConfig.accountHost,
                gatewayNumber = null,
            ),
            deviceIdentifiers = XiaomiDeviceIdentifiers(deviceHash, "stored_activation", XiaomiDeviceIdProvider.resolveOaid(context)),
            mixinSimId = identity.mixinSimId,
        )
        return try {
            session.retryMixinCredentials(
                stsDeviceIdHash = challenge?.stsDeviceIdHash,
                userSpaceId = challenge?.userSpaceId,
                verificationResult = challenge?.verificationResult,
                responseSetCookies = challenge?.challenge?.responseSetCookies.orEmpty(),
            )
            if (challenge != null) XiaomiPassportChallengeStore.clear(context, slot)
            success()
        } catch (required: XiaomiPassportCaptchaRequiredException) {
            Bundle().apply {
                putString("result", "verification_required")
                putString("error_kind", required.kind)
            }
        }
    }

    fun importPrivilegedSimIdentity(context: Context, intent: Intent, senderUid: Int): Bundle =
        if (XiaomiSimIdentityStore.importSnapshot(context, intent)) success() else failure("STORAGE_FAILED")

    fun invalidatePrivilegedSimIdentity(context: Context, intent: Intent, senderUid: Int): Bundle =
        if (XiaomiSimIdentityStore.invalidateSnapshot(context, intent.getIntExtra("slot", -1))) success() else failure("STORAGE_FAILED")

    fun startActivation(context: Context, slot: Int): Bundle {
        require(slot in 0..1)
        val intent = Intent(context, XiaomiSimActivationActivity::class.java)
            .putExtra(XiaomiSimActivationActivity.EXTRA_SLOT, slot)
        return success().apply { putParcelable("pending_intent", activity(context, slot, intent)) }
    }

    fun openPassport(context: Context, slot: Int): Bundle {
        XiaomiPassportChallengeStore.load(context, slot) ?: return failure("NO_PASSPORT_CHALLENGE")
        val intent = Intent(context, PassportCaptchaActivity::class.java)
            .putExtra(XiaomiPassportChallengeCoordinator.EXTRA_SLOT, slot)
        return success().apply { putParcelable("pending_intent", activity(context, 2 + slot, intent)) }
    }

    /** Starts only with a ready identity in the slot; otherwise the load's failure is the answer. */
    fun startPushCore(context: Context, slot: Int): Bundle {
        MiMessageIdentityStore.load(context, slot)
        MiMessageManager.start(context)
        return success()
    }

    fun stopPushCore(context: Context, slot: Int): Bundle {
        MiMessageManager.stop(context)
        return success()
    }

    private fun activity(context: Context, requestCode: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun success() = Bundle().apply { putString("result", "success") }

    private fun failure(kind: String) = Bundle().apply {
        putString("result", "failed")
        putString("error_kind", kind)
    }
}
