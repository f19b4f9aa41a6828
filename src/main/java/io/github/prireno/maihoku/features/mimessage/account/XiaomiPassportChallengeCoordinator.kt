/*
 * Stores a Passport captcha challenge for a SIM slot and then starts PassportCaptchaActivity,
 * passing the slot index as an intent extra. saveAndOpen first checks that the context belongs to
 * this app's package. It then wraps the arguments in a session and saves it through
 * XiaomiPassportChallengeStore. It throws if saving fails, so the activity only starts after the
 * session has been stored.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostReflection
import io.github.prireno.maihoku.features.mimessage.ui.PassportCaptchaActivity

internal object XiaomiPassportChallengeCoordinator {
    fun saveAndOpen(
        context: Context,
        slot: Int,
        simIdHash: String,
        activationDeviceIdHash: String,
        challenge: XiaomiPassportCaptchaChallenge,
        oaid: String? = null,
        stsDeviceIdHash: String? = null,
        userSpaceId: String? = null
    ) {
        // Compares the application context's package, so a host app's context throws
        // IllegalStateException before anything is stored.
        check(context.applicationContext.packageName == "io.github.prireno.maihoku") {
            "Passport challenges must be stored by MaiHoku's own application UID, " +
                "not a host app Context"
        }
        val saved = XiaomiPassportChallengeStore.save(
            context,
            XiaomiPassportChallengeSession(
                slotIndex = slot,
                simIdHash = simIdHash,
                activationDeviceIdHash = activationDeviceIdHash,
                challenge = challenge,
                oaid = oaid,
                stsDeviceIdHash = stsDeviceIdHash,
                userSpaceId = userSpaceId
            )
        )
        // Throws IllegalStateException when save returns false, so no activity is started without
        // a stored session.
        check(saved) { "Could not save the Passport challenge in MaiHoku private storage" }
        val intent = Intent(context, PassportCaptchaActivity::class.java)
            .putExtra(EXTRA_SLOT, slot)
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-activity
        // context. When an activity is found, the launch stays in its task.
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun findActivity(context: Context): Activity? = MessagingHostReflection.activity(context)

    /**
     * Intent extra key that holds the SIM slot index.
     */
    const val EXTRA_SLOT = "io.github.prireno.maihoku.extra.PASSPORT_SLOT"
}
