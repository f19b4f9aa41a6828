/*
 * Runs a settings page that covers two SIM slots. It attaches click actions to preferences, sends
 * each account action through a bridge client on one background thread, and shows the returned
 * bundles as summaries and enabled states once they are posted back to the main looper. The
 * companion keeps one controller per owner and calls install and then resume on it. resume starts
 * a poll every two seconds that asks for slot 0 status while the page is visible. busySlots keeps
 * each slot to one user action at a time. A generation counter throws away status replies that
 * were asked for before the last pause.
 */
package io.github.prireno.maihoku.features.mimessage.host.common

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.core.MiMessageRuntimeStatus
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageAccountBridgeClient
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageAccountStatus
import io.github.prireno.maihoku.features.mimessage.ui.MessagingResources
import io.github.prireno.maihoku.features.mimessage.ui.XiaomiPendingIntentLauncher
import io.github.prireno.maihoku.features.mimessage.ui.pendingIntent
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * The constructor is private, so controllers are made only through attach, which also records them
 * by owner.
 */
class MiMessageSettingsController private constructor(
    private val page: MiMessagePreferencePage,
    private val modulePackageName: String
) {
    /**
     * Throws IllegalStateException at construction if the page has no context yet. The application
     * context is kept so that bridge calls and resource lookups do not hold the page's own
     * context.
     */
    private val appContext = checkNotNull(page.context).applicationContext
    /**
     * Holds the slots that have a getStatus call pending, so repeated refreshes and poll ticks do
     * not queue the same request twice.
     */
    private val statusInFlight = mutableSetOf<Int>()
    /**
     * Holds the slots with a user action running. applyStatus and applyRuntimeStatus disable that
     * slot's buttons while its entry is here. Slot 0 also blocks the push toggle and reconnect
     * buttons.
     */
    private val busySlots = mutableSetOf<Int>()
    private val poll = Runnable { pollRuntime() }

    private var polling = false
    private var generation = 0

    private fun text(id: Int, vararg args: Any): String =
        MessagingResources.text(appContext, id, *args)

    private fun simKey(slotIndex: Int, suffix: String): String =
        "maihoku_xiaomi_sim${slotIndex + 1}_$suffix"

    /**
     * When no preference exists for the key, the summary, enabled and click helpers do nothing.
     */
    private fun summary(key: String, id: Int, vararg args: Any) {
        page.find(key)?.let { page.summary(it, text(id, *args)) }
    }

    private fun enabled(key: String, value: Boolean) {
        page.find(key)?.let { page.enabled(it, value) }
    }

    private fun click(key: String, action: () -> Unit) {
        page.find(key)?.let { page.onClick(it, action) }
    }

    /**
     * Sets up the same three buttons for slots 0 and 1. Refresh and passport start disabled until
     * the first status reply turns them on. Activate is left as the page set it.
     */
    private fun install() {
        repeat(2) { slot ->
            val refreshKey = simKey(slot, "refresh_mixin_credentials")
            val passportKey = simKey(slot, "passport")
            val activateKey = simKey(slot, "activate")

            enabled(refreshKey, false)
            enabled(passportKey, false)

            click(activateKey) { launch(slot, "startActivation", R.string.mx_activation_opening) }
            click(passportKey) { launch(slot, "openPassport", R.string.mx_passport_opening) }
            click(refreshKey) { refreshCredentials(slot) }
        }

        enabled(PUSH_RECONNECT, false)
        // The push reconnect button always goes through slot 0, the only slot whose status also
        // carries the runtime fields.
        click(PUSH_RECONNECT) { launch(0, "startPushCore", R.string.mx_push_preparing) }
        click(PUSH_TOGGLE) { togglePush() }
        click("maihoku_xiaomi_account_refresh") { refreshAll() }
    }

    fun resume() {
        // Calling pause first drops any poll already scheduled, so calling resume twice does not
        // run two poll loops. It also makes older status replies stale.
        pause()
        polling = true
        refreshAll()
        main.postDelayed(poll, POLL_INTERVAL_MS)
    }

    fun pause() {
        polling = false
        // Invalidates status replies requested before this point, so the next refresh asks again.
        generation++
        statusInFlight.clear()
        main.removeCallbacks(poll)
    }

    private fun refreshAll() {
        repeat(2, ::refreshStatus)
    }

    private fun refreshStatus(slot: Int) {
        // add returns false when a getStatus call for this slot is still pending, so this call is
        // skipped.
        if (!statusInFlight.add(slot)) return
        val stamp = generation
        request(
            "getStatus",
            slot,
        ) { result ->
            statusInFlight.remove(slot)
            // The reply is dropped if pause ran after the request went out, since the generation
            // has moved on, or if the page is no longer visible.
            if (stamp != generation || !page.isVisible) return@request
            result.getOrNull()?.let { applyStatus(slot, it) }
            result.exceptionOrNull()?.let { error ->
                summary(simKey(slot, "status"), R.string.mx_status_failed, error.javaClass.simpleName)
            }
        }
    }

    private fun pollRuntime() {
        // Only slot 0 is polled. Once the page is hidden or polling is off, pause ends the loop
        // and does not schedule it again.
        if (polling && page.isVisible) {
            refreshStatus(0)
            main.postDelayed(poll, POLL_INTERVAL_MS)
        } else {
            pause()
        }
    }

    private fun applyStatus(slot: Int, bundle: Bundle) {
        val status = MiMessageAccountStatus.fromBundle(bundle)
        page.find(simKey(slot, "status"))
            ?.let { page.summary(it, status.summary.resolve(appContext)) }

        // While an action runs on the slot, all three of its buttons stay disabled. Example: not
        // busy, identity available, user not available gives activate enabled, refresh disabled,
        // and passport enabled only if a challenge is pending.
        val busy = slot in busySlots
        enabled(
            simKey(slot, "activate"),
            !busy && status.simIdentityAvailable && !status.simUserAvailable
        )
        enabled(
            simKey(slot, "refresh_mixin_credentials"),
            !busy && status.simUserAvailable
        )
        enabled(simKey(slot, "passport"), !busy && status.challengePending)

        if (slot == 0) {
            applyRuntimeStatus(bundle)
        }
    }

    private fun applyRuntimeStatus(bundle: Bundle) {
        val runtimeEnabled = bundle.getBoolean("runtime_enabled")
        val mixinReady = bundle.getBoolean("mixin_ready")
        // A missing push_state counts as DISCONNECTED.
        val pushState = bundle.getString("push_state")
            ?: "DISCONNECTED"

        page.find(PUSH_STATUS)?.let {
            page.summary(it, MiMessageRuntimeStatus.connectionSummary(runtimeEnabled, pushState).resolve(appContext))
        }
        page.find(PUSH_TOGGLE)?.let {
            page.summary(it, MiMessageRuntimeStatus.featureSummary(runtimeEnabled).resolve(appContext))
        }
        // The toggle is enabled if push can be stopped (runtime enabled) or started (mixin ready).
        enabled(PUSH_TOGGLE, 0 !in busySlots && (runtimeEnabled || mixinReady))
        enabled(PUSH_RECONNECT, 0 !in busySlots && mixinReady)
    }

    /**
     * Shows a progress summary and calls the named bridge method. If the reply carries a pending
     * intent, it is sent. Otherwise any result other than "success" shows the error kind. A bridge
     * exception shows its class name.
     */
    private fun launch(slot: Int, method: String, progressId: Int) {
        if (!busySlots.add(slot)) return
        summary(simKey(slot, "status"), progressId)
        request(method, slot) { result ->
            busySlots.remove(slot)
            if (!page.isVisible) return@request
            result.onSuccess { bundle ->
                val intent = bundle.pendingIntent("pending_intent")
                if (intent != null) {
                    runCatching {
                        XiaomiPendingIntentLauncher.sendFromUserInteraction(checkNotNull(page.context), intent)
                    }.onFailure {
                        summary(simKey(slot, "status"), R.string.mx_page_failed, it.javaClass.simpleName)
                    }
                } else if (bundle.getString("result") != "success") {
                    summary(simKey(slot, "status"), R.string.mx_action_failed, bundle.errorKind())
                }
            }
            result.onFailure { error ->
                summary(simKey(slot, "status"), R.string.mx_bridge_failed, error.javaClass.simpleName)
            }
            // Asks for status again after any outcome, so the button states are worked out from
            // fresh data.
            refreshStatus(slot)
        }
    }

    private fun refreshCredentials(slot: Int) {
        if (!busySlots.add(slot)) return
        // The refresh button is turned off right away, before the busy state reaches it through a
        // status reply.
        enabled(simKey(slot, "refresh_mixin_credentials"), false)
        summary(simKey(slot, "status"), R.string.mx_credentials_loading)
        request("refreshMixinCredentials", slot) { result ->
            busySlots.remove(slot)
            if (!page.isVisible) return@request
            result.onSuccess { bundle ->
                when (bundle.getString("result")) {
                    "verification_required" ->
                        summary(simKey(slot, "status"), R.string.mx_verification_required)

                    "success" ->
                        summary(simKey(slot, "status"), R.string.mx_credentials_saved)

                    else -> summary(
                        simKey(slot, "status"),
                        R.string.mx_credentials_failed,
                        bundle.errorKind()
                    )
                }
            }
            result.onFailure { error ->
                summary(
                    simKey(slot, "status"),
                    R.string.mx_credentials_failed,
                    error.javaClass.simpleName
                )
            }
            // The button is turned back on whatever the outcome, and the refreshStatus that
            // follows may turn it off again from the new status.
            enabled(simKey(slot, "refresh_mixin_credentials"), true)
            refreshStatus(slot)
        }
    }

    /**
     * Works in two steps: it reads the current runtime state and then calls stopPushCore or
     * startPushCore. Slot 0 stays busy until the second reply arrives, or until the first call
     * fails.
     */
    private fun togglePush() {
        val slot = 0
        if (!busySlots.add(slot)) return
        enabled(PUSH_TOGGLE, false)
        request("getStatus", slot) { result ->
            result.fold(
                onSuccess = { bundle ->
                    val runtimeEnabled = bundle.getBoolean("runtime_enabled")
                    val method = if (runtimeEnabled) "stopPushCore" else "startPushCore"
                    request(method, slot) { toggleResult ->
                        busySlots.remove(slot)
                        if (!page.isVisible) return@request
                        toggleResult.onSuccess { response ->
                            val intent = response.pendingIntent("pending_intent")
                            if (intent != null) {
                                runCatching {
                                    XiaomiPendingIntentLauncher.sendFromUserInteraction(
                                        checkNotNull(page.context),
                                        intent
                                    )
                                }.onFailure {
                                    summary(PUSH_STATUS, R.string.mx_page_failed, it.javaClass.simpleName)
                                }
                            } else if (response.getString("result") != "success") {
                                summary(PUSH_STATUS, R.string.mx_action_failed, response.errorKind())
                            }
                        }
                        toggleResult.onFailure { error ->
                            summary(PUSH_STATUS, R.string.mx_bridge_failed, error.javaClass.simpleName)
                        }
                        enabled(PUSH_TOGGLE, true)
                        refreshStatus(slot)
                    }
                },
                onFailure = { error ->
                    busySlots.remove(slot)
                    enabled(PUSH_TOGGLE, true)
                    summary(PUSH_STATUS, R.string.mx_bridge_failed, error.javaClass.simpleName)
                }
            )
        }
    }

    /**
     * Every controller shares one worker thread, so bridge calls run one at a time and in the
     * order they were sent. An exception is caught into the Result, and completed always runs on
     * the main looper.
     */
    private fun request(
        method: String,
        slot: Int,
        completed: (Result<Bundle>) -> Unit,
    ) {
        worker.execute {
            val result = runCatching {
                MiMessageAccountBridgeClient.call(appContext, modulePackageName, method, slot)
            }
            main.post { completed(result) }
        }
    }

    /**
     * Falls back to "UNKNOWN" when the reply has no error_kind.
     */
    private fun Bundle.errorKind(): String = getString("error_kind") ?: "UNKNOWN"

    companion object {
        private const val PUSH_RECONNECT = "maihoku_xiaomi_push_start"

        private const val PUSH_STATUS = "maihoku_xiaomi_push_status"
        private const val PUSH_TOGGLE = "maihoku_xiaomi_push_enabled"
        private const val POLL_INTERVAL_MS = 2_000L
        private val main = Handler(Looper.getMainLooper())
        /**
         * It is a daemon thread, so it does not keep the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MaiHoku-Settings-Bridge").apply { isDaemon = true }
        }
        /**
         * Owners are weak keys and controllers are held through WeakReference. Once a controller
         * has been collected, refresh and stop for its owner do nothing.
         */
        private val controllers = WeakHashMap<Any, WeakReference<MiMessageSettingsController>>()

        fun attach(owner: Any, page: MiMessagePreferencePage, modulePackageName: String) {
            // Pauses the controller already recorded for this owner before replacing it, so its
            // poll does not keep running beside the new one.
            stop(owner)
            val controller = MiMessageSettingsController(page, modulePackageName)
            controllers[owner] = WeakReference(controller)
            // Click actions are installed before resume, so the first status reply finds them in
            // place.
            controller.install()
            controller.resume()
        }

        fun refresh(owner: Any) {
            controllers[owner]?.get()?.resume()
        }

        fun stop(owner: Any) {
            controllers[owner]?.get()?.pause()
        }
    }
}
