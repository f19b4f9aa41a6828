/*
 * Checks the account stores against Robolectric's application context. The activation checkpoint
 * persists until it is cleared, and only known SMS states are accepted. An identity stays unusable
 * until Mixin credentials join the saved SIM activation, and a SIM user is read only with the
 * matching SIM hash. A stored Passport verification result reads back unchanged.
 */
package io.github.prireno.maihoku.features.mimessage

import io.github.prireno.maihoku.features.mimessage.account.MiMessageCredentialStore
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentityStore
import io.github.prireno.maihoku.features.mimessage.account.SimActivationAttempt
import io.github.prireno.maihoku.features.mimessage.account.XiaomiActivationPendingStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiDeviceIdentifiers
import io.github.prireno.maihoku.features.mimessage.account.XiaomiMixinServiceCredentials
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportCaptchaChallenge
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportChallengeSession
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportChallengeStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportVerificationResult
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimUserCredentials
import io.github.prireno.maihoku.features.mimessage.account.XiaomiVKeyPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theActivationCheckpointSurvivesARestartUntilCleared() {
        // The attempt is for slot 0, the slot every later call in this test uses.
        val attempt = SimActivationAttempt(0, 1, "simhash000000001", "devicehash000001", "00101", "localhost:1", "1065000")
        val vkeys = XiaomiVKeyPair.generate(attempt.deviceIdHash)
        // The checkpoint keeps the attempt, device identifiers, key pair and the other arguments
        // together.
        XiaomiActivationPendingStore.save(app, attempt, XiaomiDeviceIdentifiers(attempt.deviceIdHash, "android_id_fallback", null), "2,001010123", 1, vkeys)
        XiaomiActivationPendingStore.markSmsState(app, 0, "sent")

        // A fresh load restores the same attempt, key pair and SMS state, as after a restart.
        val restored = XiaomiActivationPendingStore.load(app, 0)!!
        assertEquals(listOf(attempt, vkeys, "sent"), listOf(restored.attempt, restored.vkeys, restored.smsState))
        // An SMS state the store does not accept is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { XiaomiActivationPendingStore.markSmsState(app, 0, "delivered") }
        // Once cleared, the slot has no checkpoint and load returns null.
        XiaomiActivationPendingStore.clear(app, 0)
        assertNull(XiaomiActivationPendingStore.load(app, 0))
    }

    @Test
    fun anIdentityIsUsableOnlyOnceItsMixinCredentialsAreSaved() {
        MiMessageCredentialStore.saveSimActivation(app, 0, "simhash000000001", "devicehash000001", "+15550100", "2,001010123",
            XiaomiSimUserCredentials("1000001", "pass"))
        // With only the SIM activation saved, loading the identity throws instead of returning a
        // partial one.
        assertThrows(IllegalStateException::class.java) { MiMessageIdentityStore.load(app, 0) }
        // Another SIM's hash does not unlock this slot's user.
        assertNull(MiMessageCredentialStore.loadSimUser(app, 0, "simhash000000002"))

        // The Mixin credentials are saved with the slot's resource, which getOrCreateResource
        // creates on first use.
        MiMessageCredentialStore.saveMixinCredentials(app, 0, XiaomiMixinServiceCredentials("1000001", "token", "AAECAwQFBgcICQoLDA0ODw==", "cid"),
            MiMessageCredentialStore.getOrCreateResource(app, 0))
        // The completed identity carries the phone number from the earlier SIM activation.
        assertEquals("+15550100", MiMessageIdentityStore.load(app, 0).phone)
    }

    @Test
    fun aStoredVerificationResultComesBackWithOnlyTheFieldsItHad() {
        // The session for slot 0 starts with no verification result.
        XiaomiPassportChallengeStore.save(app, XiaomiPassportChallengeSession(0, "simhash000000001", "devicehash000001",
            XiaomiPassportCaptchaChallenge(87001, "page", null, emptyList(), "agent")))
        XiaomiPassportChallengeStore.saveVerificationResult(app, 0, XiaomiPassportVerificationResult(vToken = "token"))
        // The result equals one built from the token alone, so the fields it never had come back
        // at their defaults.
        assertEquals(XiaomiPassportVerificationResult(vToken = "token"), XiaomiPassportChallengeStore.load(app, 0)!!.verificationResult)
    }
}
