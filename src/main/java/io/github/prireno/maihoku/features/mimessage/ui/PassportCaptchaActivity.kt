/*
 * Runs the Passport verification step for the SIM slot named in the launching intent. It builds
 * its views in code from the challenge session stored for that slot. One button opens the
 * challenge page, but only after the URL passes the official-HTTPS check. The other button saves
 * the pasted token as the verification result and asks the SIM account bridge to refresh the
 * credentials on a background thread. It then shows the outcome from the bridge's reply bundle.
 */
package io.github.prireno.maihoku.features.mimessage.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportChallengeCoordinator
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportChallengeStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportProtocol
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPassportVerificationResult
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimAccountBridge
import java.util.concurrent.Executors

/**
 * The Passport verification step: opens the challenge's official verification page, takes the
 * token it shows, and signs the SIM user in again with it.
 */
class PassportCaptchaActivity : Activity() {
    /**
     * A single daemon thread, so submissions run one at a time and off the main thread; onDestroy
     * stops it.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "MaiHoku-Passport").apply { isDaemon = true } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as -1, and only slots 0 and 1 are looked up, so any other value
        // ends up with no session.
        val slot = intent.getIntExtra(XiaomiPassportChallengeCoordinator.EXTRA_SLOT, -1)
        val session = if (slot in 0..1) XiaomiPassportChallengeStore.load(this, slot) else null
        // With no stored challenge there is nothing to verify, so the activity closes before
        // building any view.
        if (session == null) {
            finish()
            return
        }
        val status = TextView(this).apply { setText(R.string.mx_verification_required) }
        val token = EditText(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(status)
        // The page button exists only when the challenge carries a URL; runCatching also catches
        // the check's rejection of a non-official URL and shows that exception's class name.
        session.challenge.captchaUrl?.let { url ->
            root.addView(Button(this).apply {
                setText(R.string.mx_passport_continue)
                setOnClickListener {
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(XiaomiPassportProtocol.requireOfficialHttpsUrl(url)))) }
                        .onFailure { status.text = getString(R.string.mx_page_failed, it.javaClass.simpleName) }
                }
            })
        }
        root.addView(token)
        root.addView(Button(this).apply {
            setText(R.string.mx_passport_summary)
            setOnClickListener {
                val value = token.text.toString().trim()
                // A blank token is ignored; disabling the button blocks a second submission while
                // one is still running.
                if (value.isEmpty()) return@setOnClickListener
                isEnabled = false
                status.setText(R.string.mx_credentials_loading)
                worker.execute {
                    val result = runCatching {
                        // check() turns a failed save into an IllegalStateException, so the
                        // refresh is skipped and the failure text names that exception.
                        check(XiaomiPassportChallengeStore.saveVerificationResult(this@PassportCaptchaActivity, slot, XiaomiPassportVerificationResult(vToken = value)))
                        XiaomiSimAccountBridge.refreshMixinCredentials(this@PassportCaptchaActivity, slot)
                    }
                    // Views may only be touched on the main thread; the button is enabled again
                    // whatever the outcome.
                    runOnUiThread {
                        isEnabled = true
                        val bundle = result.getOrNull()
                        // "verification_required" means another challenge is pending; any other
                        // result, or a thrown error, shows the reply's error_kind or else the
                        // exception's class name.
                        status.text = when (bundle?.getString("result")) {
                            "success" -> getString(R.string.mx_credentials_saved)
                            "verification_required" -> getString(R.string.mx_verification_required)
                            else -> getString(R.string.mx_credentials_failed, bundle?.getString("error_kind") ?: result.exceptionOrNull()?.javaClass?.simpleName)
                        }
                    }
                }
            }
        })
        setContentView(root)
    }

    override fun onDestroy() {
        // shutdownNow interrupts a refresh still in progress.
        worker.shutdownNow()
        super.onDestroy()
    }
}
