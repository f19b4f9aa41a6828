/*
 * Runs the activation screen for one SIM slot in three stages: prepare an attempt on a background
 * thread, send one uplink SMS after a confirmation dialog, then verify and create the account once
 * the sent result arrives. Progress lives both in memory (pending, session) and in a stored
 * checkpoint whose smsState moves through "prepared", "sending", "sent" and "failed", so a
 * recreated screen resumes through restorePending. Before sending or verifying,
 * requirePendingIdentity checks again that the slot's current subscription and SIM identity still
 * match the attempt. Store and network work runs on one worker thread, and results come back
 * through runOnUiThread, where every view update and field write happens.
 */
package io.github.prireno.maihoku.features.mimessage.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SmsManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.account.MiMessageCredentialStore
import io.github.prireno.maihoku.features.mimessage.account.MiMessageIdentityStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiActivationException
import io.github.prireno.maihoku.features.mimessage.account.XiaomiActivationPendingStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiActivationSmsSentReceiver
import io.github.prireno.maihoku.features.mimessage.account.XiaomiDeviceIdProvider
import io.github.prireno.maihoku.features.mimessage.account.XiaomiPendingActivation
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimAccountBridge
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimActivationClient
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimActivationSession
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimIdentity
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimIdentityStore
import io.github.prireno.maihoku.features.mimessage.account.XiaomiSimIdentityTransferPolicy
import io.github.prireno.maihoku.features.mimessage.account.XiaomiVKeyPair
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import io.github.prireno.maihoku.features.mimessage.core.MiMessageManager
import java.util.concurrent.Executors

/**
 * User-driven SIM activation flow: prepares an activation attempt, sends one uplink SMS on
 * explicit confirmation and then completes the account setup.
 */
class XiaomiSimActivationActivity : Activity() {
    /**
     * A single thread runs tasks one at a time in submission order, so a prepare, restore and
     * verify never overlap; the daemon flag keeps it from holding the process alive, and onDestroy
     * shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MaiHoku-SIM-Activation").apply { isDaemon = true }
    }

    /**
     * Set only after registration, so onDestroy does not unregister a receiver that an early
     * finish never registered.
     */
    private var receiverRegistered = false
    /**
     * Stays -1 until onCreate reads the extra; only 0 or 1 go further. It keys every store call,
     * filters sent-result broadcasts and offsets the PendingIntent request code.
     */
    private var slot: Int = -1
    /**
     * Built from pending, either eagerly after prepare or restore or lazily in verifyAndContinue;
     * cleared together with pending when a checkpoint is rejected as stale.
     */
    private var session: XiaomiSimActivationSession? = null
    /**
     * In-memory copy of the checkpoint; null means no attempt is prepared, which sends the primary
     * action to the permission request.
     */
    private var pending: XiaomiPendingActivation? = null
    /**
     * True from the start of the verification task until its result reaches the UI thread; it
     * stops a second verifyAndContinue and keeps showStatus from re-enabling the button meanwhile.
     */
    private var finishing = false

    private lateinit var progressView: ProgressBar
    private lateinit var statusView: TextView
    private lateinit var primaryButton: Button

    private val smsResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts for another slot are ignored, and a missing extra defaults to -1, which
            // never equals a valid slot. For example, this screen for slot 1 drops a result
            // carrying slot 0.
            if (intent.getIntExtra(XiaomiActivationSmsSentReceiver.EXTRA_SLOT, -1) != slot) return
            if (intent.getBooleanExtra(XiaomiActivationSmsSentReceiver.EXTRA_SUCCESS, false)) {
                showBusy(getString(R.string.mx_sms_sent_verifying))
                // verifyAndContinue reads the stored checkpoint, so it only goes on when the
                // stored smsState is already "sent".
                verifyAndContinue()
            } else {
                // -1 is shown when the broadcast carries no result code.
                val resultCode = intent.getIntExtra(XiaomiActivationSmsSentReceiver.EXTRA_RESULT_CODE, -1)
                showError(getString(R.string.mx_sms_send_failed, resultCode))
                primaryButton.text = getString(R.string.mx_sms_retry)
                primaryButton.isEnabled = true
            }
        }
    }

    /**
     * Registers the receiver and builds the views before choosing a branch, because every branch
     * writes to the status view and button.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        slot = intent.getIntExtra(EXTRA_SLOT, -1)
        // Finishes before buildContent and receiver registration; onResume's isInitialized guard
        // and the receiverRegistered flag cover this path.
        if (slot !in 0..1) {
            finish()
            return
        }
        buildContent()
        registerSmsResultReceiver()
        // Any load failure counts as no identity, so an unreadable identity falls through to the
        // activation path.
        val existingIdentity = runCatching { MiMessageIdentityStore.load(this, slot) }.getOrNull()
        if (existingIdentity != null) {
            // Already activated: only start the Push core, never create another SIM user.
            showBusy(getString(R.string.mx_ready_connecting))
            // A start failure is shown but not retried; the button just returns to settings.
            runCatching { MiMessageManager.start(this) }
                .onFailure { error ->
                    MaiHokuLog.e(TAG, "Mixin credentials are ready but Xiaomi Push core could not start", error)
                    showError(getString(R.string.mx_ready_connect_failed, error.javaClass.simpleName))
                }
            primaryButton.text = getString(R.string.mx_return_settings)
            primaryButton.setOnClickListener { finish() }
        } else {
            pending = null
            // A checkpoint left by an earlier instance is not trusted as is; restorePending checks
            // it against the current SIM before assigning pending.
            val restored = XiaomiActivationPendingStore.load(this, slot)
            if (restored != null) {
                showBusy(getString(R.string.mx_checking_previous_session))
                restorePending(restored)
            } else {
                showStatus(getString(R.string.mx_activation_explanation), false)
                // The listener set in buildContent stays, and with pending null onPrimaryAction
                // starts the permission request.
                primaryButton.text = getString(R.string.mx_prepare_activation)
            }
        }
    }

    /**
     * Builds the whole view tree in code and must run before any show* call, since those use the
     * lateinit views.
     */
    private fun buildContent() {
        val density = resources.displayMetrics.density
        // Converts dp to pixels by truncation; at density 2.75, dp(24) = (24 * 2.75).toInt() = 66.
        fun dp(value: Int) = (value * density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val scroll = ScrollView(this).apply { addView(root) }
        setContentView(scroll)

        root.addView(TextView(this).apply {
            // The slot index is zero-based, so it is shown as slot + 1.
            text = getString(R.string.mx_activation_title, slot + 1)
            textSize = 23f
            setTextColor(0xFF202124.toInt())
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(TextView(this).apply {
            setText(R.string.mx_activation_subtitle)
            textSize = 14f
            setTextColor(0xFF5F6368.toInt())
            setPadding(0, dp(10), 0, dp(20))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        progressView = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progressView, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(16)
        })

        statusView = TextView(this).apply {
            textSize = 15f
            setTextColor(0xFF303134.toInt())
            setPadding(0, 0, 0, dp(24))
        }
        root.addView(statusView, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        primaryButton = Button(this).apply {
            isAllCaps = false
            // Default listener; some branches later swap in a specific action, and showPrepared
            // puts this one back.
            setOnClickListener { onPrimaryAction() }
        }
        root.addView(primaryButton, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        root.addView(Button(this).apply {
            text = getString(R.string.mx_return_settings)
            isAllCaps = false
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
    }

    /**
     * Chooses by the in-memory smsState: "sent" goes to verification, "sending" only says to wait,
     * and anything else ("prepared", "failed") opens the send confirmation.
     */
    private fun onPrimaryAction() {
        val current = pending
        if (current == null) {
            requestActivationPermissions()
        } else if (current.smsState == "sent") {
            verifyAndContinue()
        } else if (current.smsState == "sending") {
            showStatus(getString(R.string.mx_sms_waiting_receipt), false)
        } else {
            confirmAndSendSms(current)
        }
    }

    /**
     * The identity check touches the stores, so it runs on the worker; pending and session are
     * assigned on the UI thread, and only after the check passes.
     */
    private fun restorePending(value: XiaomiPendingActivation) {
        showBusy(getString(R.string.mx_checking_session))
        worker.execute {
            val verification = runCatching { requirePendingIdentity(value) }
            runOnUiThread {
                verification.onSuccess {
                    pending = value
                    // The session is rebuilt from the stored attempt, device identifiers and
                    // mixinSimId rather than carried across instances.
                    session = createSession(value)
                    // State "sending" does not send again; the button only offers to check for a
                    // result.
                    when (value.smsState) {
                        "sent" -> {
                            showBusy(getString(R.string.mx_session_matches))
                            verifyAndContinue()
                        }
                        "sending" -> {
                            showStatus(getString(R.string.mx_sms_waiting_result), false)
                            primaryButton.setText(R.string.mx_sms_check_result)
                        }
                        else -> showPrepared(value)
                    }
                }.onFailure { error ->
                    val kind = (error as? XiaomiActivationException)?.kind ?: error.javaClass.simpleName
                    // Stale kinds mean the checkpoint can never pass, so it is deleted and the
                    // user must prepare a fresh attempt.
                    if (isStalePendingError(kind)) {
                        XiaomiActivationPendingStore.clear(this, slot)
                        pending = null
                        session = null
                        showStatus(getString(R.string.mx_session_changed, kind), true)
                        primaryButton.text = getString(R.string.mx_prepare_again)
                        primaryButton.setOnClickListener { requestActivationPermissions() }
                    } else {
                        // Keep the stored checkpoint and let the user retry the identity check.
                        pending = null
                        session = null
                        showStatus(getString(R.string.mx_session_unverified, kind), true)
                        primaryButton.text = getString(R.string.mx_check_identity_again)
                        primaryButton.setOnClickListener { restorePending(value) }
                    }
                }
            }
        }
    }

    /**
     * Callers use this only as a pass or fail check and ignore the returned identity; any
     * exception raised here goes to isStalePendingError through the caller.
     */
    private fun requirePendingIdentity(value: XiaomiPendingActivation): XiaomiSimIdentity {
        // Check the pending attempt against the current subscription before loading the current identity.
        val current = XiaomiSimIdentityStore.currentSubscription(this, slot)
        // First compares the subscription ID and MCC/MNC recorded in the attempt with the slot's
        // active subscription, before loading the full identity.
        val pendingAuthorizedByCurrent = XiaomiSimIdentityTransferPolicy.matchesCurrentSubscription(
            pendingSubscriptionId = value.attempt.subscriptionId,
            pendingMccMnc = value.attempt.mccMnc,
            currentSubscriptionId = current.subscriptionId,
            currentMccMnc = current.mccMnc,
        )
        if (!pendingAuthorizedByCurrent) {
            runCatching { XiaomiSimIdentityStore.loadForCurrentSubscription(this, slot) }
            throw XiaomiActivationException(
                "SIM_ACTIVATION_PENDING_STALE",
                "Pending activation subscription does not match the currently active SIM subscription",
            )
        }
        // Exceptions from this load propagate unchanged, and their kind decides in the callers
        // whether the checkpoint is cleared or kept.
        val currentIdentity = XiaomiSimIdentityStore.loadForCurrentSubscription(this, slot)
        // Second stage: the checkpoint must also match the freshly loaded identity, and a mismatch
        // is reported with the same stale kind as the first stage.
        if (!XiaomiActivationPendingStore.matchesIdentity(value, currentIdentity)) {
            throw XiaomiActivationException(
                "SIM_ACTIVATION_PENDING_STALE",
                "Pending activation SIM hash, Mixin sim_id, phoneType, subscription ID, or MCC/MNC does not match the current privileged SIM identity",
            )
        }
        return currentIdentity
    }

    /**
     * Only these kinds discard the checkpoint; every other kind, including a plain exception class
     * name such as SocketTimeoutException, is treated as retryable and the checkpoint is kept.
     */
    private fun isStalePendingError(kind: String): Boolean =
        kind in setOf(
            "SIM_ACTIVATION_PENDING_STALE",
            "SIM_CURRENT_NOT_READY",
            "SIM_CURRENT_SUBSCRIPTION_UNAVAILABLE",
            "SIM_IDENTITY_STALE_SUBSCRIPTION",
        )

    /**
     * Same split as restorePending's failure branch, for checks made on the UI thread. In the
     * retryable case pending and session stay set, and the retry button runs restorePending, which
     * reassigns them only on success.
     */
    private fun rejectStalePending(value: XiaomiPendingActivation, error: Throwable) {
        val kind = (error as? XiaomiActivationException)?.kind ?: error.javaClass.simpleName
        if (isStalePendingError(kind)) {
            XiaomiActivationPendingStore.clear(this, slot)
            pending = null
            session = null
            showStatus(getString(R.string.mx_session_changed, kind), true)
            primaryButton.text = getString(R.string.mx_prepare_again)
            primaryButton.setOnClickListener { requestActivationPermissions() }
        } else {
            showStatus(getString(R.string.mx_session_unverified, kind), true)
            primaryButton.text = getString(R.string.mx_check_identity_again)
            primaryButton.setOnClickListener { restorePending(value) }
        }
    }

    /**
     * SEND_SMS is the only permission asked for; when it is already granted, preparation starts at
     * once without a system dialog.
     */
    private fun requestActivationPermissions() {
        val requested = arrayOf(Manifest.permission.SEND_SMS)
        val missing = requested.filterTo(ArrayList()) {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) prepareActivation() else requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the base class.
        if (requestCode != REQUEST_PERMISSIONS) return
        // Reads the current grant state rather than grantResults; on denial the error shows and
        // the button keeps its listener, so a tap asks again.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            showError(getString(R.string.mx_sms_permission_missing))
            return
        }
        prepareActivation()
    }

    /**
     * Nothing is stored unless every check passes; the checkpoint save is the last step before the
     * result reaches the UI thread.
     */
    private fun prepareActivation() {
        showBusy(getString(R.string.mx_activation_preparing))
        worker.execute {
            val prepared = runCatching {
                // Prove the SIM identity and the absence of an existing account before fetching the
                // Xiaomi configuration or generating any temporary V-key material.
                val currentIdentity = XiaomiSimIdentityStore.loadForCurrentSubscription(this, slot)
                // A non-blank hash under this per-slot key, with a SIM user that loads for it,
                // blocks activation. If that hash equals the current SIM's hash the error is
                // SIM_USER_ALREADY_EXISTS; otherwise it is SIM_ACTIVATION_IDENTITY_MISMATCH.
                val recordedSimHash = MiMessageCredentialStore.get(
                    this,
                    MiMessageConfig.simKey(slot, "activation_sim_id_hash"),
                )
                // A missing or blank recorded hash skips the account lookup completely.
                val existingAccount = if (!recordedSimHash.isNullOrBlank()) {
                    MiMessageCredentialStore.loadSimUser(this, slot, recordedSimHash)
                } else {
                    null
                }
                if (existingAccount != null) {
                    if (recordedSimHash == currentIdentity.simIdHash) {
                        throw XiaomiActivationException(
                            "SIM_USER_ALREADY_EXISTS",
                            "This SIM is already activated. Refresh its Mixin credentials instead of creating another SIM user.",
                        )
                    } else {
                        throw XiaomiActivationException(
                            "SIM_ACTIVATION_IDENTITY_MISMATCH",
                            "This slot contains activation credentials for a different SIM. They were not overwritten.",
                        )
                    }
                }

                // The device identifier hash is used twice: as magicHash for the attempt and as
                // input to V-key generation.
                val device = XiaomiDeviceIdProvider.resolve(this)
                val configuration = XiaomiSimActivationClient.fetchConfiguration()
                // The attempt is bound to this subscription, SIM hash and MCC/MNC, which
                // requirePendingIdentity compares against later.
                val activation = configuration.createAttempt(
                    context = this,
                    slot = slot,
                    subscriptionId = currentIdentity.subscriptionId,
                    expectedSimIdHash = currentIdentity.simIdHash,
                    magicHash = device.deviceIdHash,
                    expectedMccMnc = currentIdentity.mccMnc,
                )
                // Without a gateway there is nowhere to send the uplink SMS, so this fails before
                // any session check or key generation.
                if (activation.gatewayNumber.isNullOrBlank()) {
                    throw XiaomiActivationException(
                        "SMS_GATEWAY_UNAVAILABLE",
                        "Xiaomi activation configuration did not provide an SMS gateway for this SIM's MCC/MNC",
                    )
                }

                // checkClient runs on a short-lived session without a passport trace; the session
                // kept in the field is built on the UI thread by createSession.
                XiaomiSimActivationSession(this, activation, device, currentIdentity.mixinSimId).checkClient()
                val vkeys = XiaomiVKeyPair.generate(device.deviceIdHash)
                // The checkpoint holds the V-keys and identity fields so a recreated screen can
                // restore the attempt. A false return turns into an IllegalStateException through
                // error(), which the UI shows with that class name as its kind.
                val checkpoint = XiaomiActivationPendingStore.save(
                    context = this,
                    attempt = activation,
                    device = device,
                    mixinSimId = currentIdentity.mixinSimId,
                    phoneType = currentIdentity.phoneType,
                    vkeys = vkeys,
                )
                if (!checkpoint) error("Could not save the temporary activation checkpoint in MaiHoku private storage")
                // The in-memory copy starts in state "prepared", matching a checkpoint that has
                // not been sent yet.
                XiaomiPendingActivation(
                    activation,
                    device,
                    currentIdentity.mixinSimId,
                    currentIdentity.phoneType,
                    vkeys,
                    "prepared",
                )
            }
            runOnUiThread {
                prepared.onSuccess { value ->
                    pending = value
                    session = createSession(value)
                    showPrepared(value)
                }.onFailure { error ->
                    val kind = (error as? XiaomiActivationException)?.kind ?: error.javaClass.simpleName
                    // These identity kinds get a retry button that runs preparation again instead
                    // of a plain error.
                    if (kind in setOf(
                            "SIM_IDENTITY_FROM_PRIVILEGED_TARGET_REQUIRED",
                            "SIM_IDENTITY_STALE_SUBSCRIPTION",
                            "SIM_IDENTITY_PRIVILEGED_SNAPSHOT_MISSING",
                        )
                    ) {
                        showStatus(getString(R.string.mx_privileged_identity_missing, kind), true)
                        primaryButton.text = getString(R.string.mx_check_identity_again)
                        primaryButton.setOnClickListener { prepareActivation() }
                        return@onFailure
                    }
                    // A null message is shown as an empty string; showStatus re-enables the
                    // button, and its current listener is kept.
                    showError(getString(R.string.mx_activation_prepare_failed, kind, error.message ?: ""))
                }
            }
        }
    }

    /**
     * Shows the zero-based slot index as slot + 1, with the subscription, MCC/MNC and gateway the
     * SMS will use.
     */
    private fun showPrepared(value: XiaomiPendingActivation) {
        showStatus(
            getString(
                R.string.mx_activation_prepared,
                value.attempt.slotIndex + 1,
                value.attempt.subscriptionId,
                value.attempt.mccMnc,
                value.attempt.gatewayNumber,
            ),
            false,
        )
        primaryButton.text = getString(
            if (value.smsState == "failed") {
                R.string.mx_sms_retry
            } else {
                R.string.mx_sms_send_continue
            },
        )
        // Puts back the dispatch listener that stale or retry branches may have replaced.
        primaryButton.setOnClickListener { onPrimaryAction() }
        primaryButton.isEnabled = true
    }

    private fun confirmAndSendSms(value: XiaomiPendingActivation) {
        // Checked on the UI thread before the dialog opens; on failure the non-local return leaves
        // without showing it.
        runCatching { requirePendingIdentity(value) }
            .onFailure { rejectStalePending(value, it); return }
        val gateway = value.attempt.gatewayNumber
        if (gateway == null) {
            showError(getString(R.string.mx_sms_gateway_missing))
            return
        }
        // Cancel does nothing, so the attempt stays in its current state and can be confirmed
        // later.
        AlertDialog.Builder(this)
            .setTitle(R.string.mx_sms_confirm_title)
            .setMessage(getString(R.string.mx_sms_confirm_message, slot + 1, gateway))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.mx_send) { _, _ -> sendActivationSms(value) }
            .show()
    }

    private fun sendActivationSms(value: XiaomiPendingActivation) {
        // Checked again because the SIM or permission can change while the dialog is open.
        runCatching { requirePendingIdentity(value) }
            .onFailure { rejectStalePending(value, it); return }
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            showError(getString(R.string.mx_sms_permission_revoked))
            return
        }
        // The gateway was checked as non-null before the dialog, so this return is silent.
        val gateway = value.attempt.gatewayNumber ?: return
        val body = value.vkeys.uplinkSmsBody(value.attempt.feature)
        showBusy(getString(R.string.mx_sms_submitting, slot + 1))
        // Stored as "sending" before the send call, so a screen recreated after submission offers
        // to check the result instead of opening the send confirmation.
        XiaomiActivationPendingStore.markSmsState(this, slot, "sending")
        try {
            // An explicit intent to the receiver class, carrying the slot that this screen's
            // broadcast filter later compares.
            val sentIntent = Intent(this, XiaomiActivationSmsSentReceiver::class.java)
                .setAction(XiaomiActivationSmsSentReceiver.ACTION_SMS_SENT)
                .putExtra(XiaomiActivationSmsSentReceiver.EXTRA_SLOT, slot)
            // The request code includes the slot, so slot 0 and slot 1 each get their own
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when the same slot sends
            // again.
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                REQUEST_SMS_BASE + slot,
                sentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Sends through the attempt's subscription, not the default SIM; only a sent intent is
            // passed, no delivery intent.
            SmsManager.getSmsManagerForSubscriptionId(value.attempt.subscriptionId)
                .sendTextMessage(gateway, null, body, pendingIntent, null)
            showStatus(getString(R.string.mx_sms_submitted), false)
            primaryButton.setText(R.string.mx_sms_receipt_pending)
            // The button stays disabled until the sent-result broadcast arrives and enables it or
            // starts verification.
            primaryButton.isEnabled = false
        } catch (error: Throwable) {
            // The stored state becomes "failed". The in-memory state here is never "sent" or
            // "sending", so the retry button leads back through confirmAndSendSms.
            XiaomiActivationPendingStore.markSmsState(this, slot, "failed")
            showError(getString(R.string.mx_sms_submit_failed, error.javaClass.simpleName))
            primaryButton.setText(R.string.mx_sms_retry)
            primaryButton.isEnabled = true
        }
    }

    private fun verifyAndContinue() {
        // The stored checkpoint comes first, since the sent-result receiver records the SMS state
        // there; the one in memory is used only when none is stored.
        val current = XiaomiActivationPendingStore.load(this, slot)?.also { pending = it } ?: pending
        // Neither a stored nor an in-memory checkpoint exists, so there is nothing to verify.
        if (current == null) {
            showError(getString(R.string.mx_session_missing))
            return
        }
        // For example, a stored "sending" means the sent result has not been recorded yet, so
        // verification waits.
        if (current.smsState != "sent") {
            showStatus(getString(R.string.mx_sms_not_sent), true)
            return
        }
        runCatching { requirePendingIdentity(current) }
            .onFailure { rejectStalePending(current, it); return }
        // When the broadcast and a tap both reach this point, only the first starts a worker task.
        if (finishing) return
        finishing = true
        showBusy(getString(R.string.mx_sms_verifying))
        // Reuses the session built after prepare or restore, and creates one only when none
        // exists.
        val activationSession = session ?: createSession(current).also { session = it }

        worker.execute {
            // Re-prove the transaction identity before each account-state transition.
            val result = runCatching {
                requirePendingIdentity(current)
                val phone = activationSession.verify(current.vkeys)
                // The phone number and V-key are not logged; only a success marker is.
                MaiHokuLog.i(TAG, "SIM verify succeeded slot=$slot; phone present=true, value redacted")
                requirePendingIdentity(current)
                activationSession.createUserAndGetMixinCredentials(
                    current.vkeys,
                    phone,
                    beforePersistSimUser = { requirePendingIdentity(current) },
                    beforePersistMixin = { requirePendingIdentity(current) },
                )
            }
            // Runs whether the result succeeded or failed, and uses the attempt's own SIM hash for
            // the lookup. If the call throws after a SIM user was stored, the checkpoint is still
            // cleared and the credentials-failed message is shown.
            val credentialsAlreadySaved = MiMessageCredentialStore
                .get(this, MiMessageConfig.simKey(slot, "activation_sim_id_hash"))
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    runCatching {
                        MiMessageCredentialStore.loadSimUser(this, slot, current.attempt.simIdHash)
                    }.getOrNull()
                }
                .let { it != null }
            if (credentialsAlreadySaved) {
                XiaomiActivationPendingStore.clear(this, slot)
            } else {
                // The checkpoint stays "sent" so a later restore goes straight back to
                // verification.
                XiaomiActivationPendingStore.markSmsState(this, slot, "sent")
            }
            runOnUiThread {
                // Cleared before any status call so showStatus can re-enable the button.
                finishing = false
                result.onSuccess {
                    pending = null
                    showStatus(getString(R.string.mx_activation_success), false)
                    primaryButton.text = getString(R.string.mx_return_settings)
                    primaryButton.isEnabled = true
                    primaryButton.setOnClickListener { finish() }
                }.onFailure { error ->
                    val kind = (error as? XiaomiActivationException)?.kind ?: error.javaClass.simpleName
                    // A captcha challenge is shown in normal color, not as an error.
                    if (kind == "PASSPORT_CAPTCHA_REQUIRED") {
                        showStatus(getString(R.string.mx_activation_challenge), false)
                    } else if (credentialsAlreadySaved) {
                        showError(getString(R.string.mx_activation_credentials_failed, kind))
                    } else {
                        showError(getString(R.string.mx_activation_failed, kind, error.message ?: ""))
                    }
                    // No failure branch retries here; each leaves only the return button.
                    primaryButton.text = getString(R.string.mx_return_settings)
                    primaryButton.isEnabled = true
                    primaryButton.setOnClickListener { finish() }
                }
            }
        }
    }

    /**
     * Each passport trace event is logged at info level through its toString.
     */
    private fun createSession(value: XiaomiPendingActivation): XiaomiSimActivationSession =
        XiaomiSimActivationSession(
            context = this,
            attempt = value.attempt,
            deviceIdentifiers = value.device,
            mixinSimId = value.mixinSimId,
            passportTrace = { event -> MaiHokuLog.i(TAG, event.toString()) },
        )

    override fun onResume() {
        super.onResume()
        // Skips a screen whose onCreate stopped before buildContent.
        if (slot !in 0..1 || !::statusView.isInitialized) return
        // Once the credentials are ready, show that and close automatically.
        val status = runCatching { XiaomiSimAccountBridge.status(this, slot) }.getOrNull()
        // Once the bridge reports mixin_ready, the screen closes after 700 ms; the isFinishing
        // check avoids a second finish if the user has already left.
        if (status?.getBoolean("mixin_ready") == true) {
            showStatus(getString(R.string.mx_credentials_returning), false)
            primaryButton.postDelayed({ if (!isFinishing) finish() }, 700)
        }
    }

    private fun registerSmsResultReceiver() {
        // This action differs from ACTION_SMS_SENT on the PendingIntent; the screen only hears the
        // result action.
        val filter = IntentFilter(XiaomiActivationSmsSentReceiver.ACTION_SMS_SENT_RESULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the flag keeps the receiver from getting broadcasts from other
            // apps.
            registerReceiver(smsResultReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(smsResultReceiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * The button stays disabled while work runs; showStatus is what enables it again.
     */
    private fun showBusy(message: String) {
        progressView.visibility = View.VISIBLE
        statusView.text = message
        statusView.setTextColor(0xFF303134.toInt())
        primaryButton.isEnabled = false
    }

    private fun showStatus(message: String, error: Boolean) {
        progressView.visibility = View.GONE
        statusView.text = message
        statusView.setTextColor(if (error) 0xFFB3261E.toInt() else 0xFF303134.toInt())
        // While verification is in flight, status updates leave the button disabled.
        if (!finishing) primaryButton.isEnabled = true
    }

    private fun showError(message: String) = showStatus(message, true)

    override fun onDestroy() {
        // Wrapped so an unregister failure cannot stop the rest of teardown.
        if (receiverRegistered) runCatching { unregisterReceiver(smsResultReceiver) }
        // Queued tasks are dropped and the running one is interrupted.
        worker.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Only values 0 and 1 are accepted; any other value closes the screen.
         */
        const val EXTRA_SLOT = "io.github.prireno.maihoku.extra.ACTIVATION_SLOT"
        private const val TAG = "SimActivation"
        /**
         * Matched in onRequestPermissionsResult to ignore other requests.
         */
        private const val REQUEST_PERMISSIONS = 0xA301
        /**
         * Added to the slot to form the per-slot PendingIntent request code.
         */
        private const val REQUEST_SMS_BASE = 0xA200
    }
}
