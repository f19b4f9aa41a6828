/*
 * Keeps a cache of the messaging presence of phone numbers. A request normalizes the number and
 * maps it to a MID, either from the store or through a background resolver. It then either
 * dispatches the cached status or sends a presence probe through the push client. Every mutable
 * set and map is changed only on the single worker thread, and resolver results are posted back to
 * that thread before they touch state. Incoming Presence packets update the store and reach every
 * phone mapped to the sender, while a periodic task expires entries, revalidates watched ones and
 * flushes probes that were queued while the client was not bound.
 */
package io.github.prireno.maihoku.features.mimessage.presence

import android.content.Context
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.ipc.MiMessageInboxBridge
import io.github.prireno.maihoku.features.mimessage.transport.SlimProtocol
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushClient
import io.github.prireno.maihoku.features.mimessage.transport.XiaomiPushState
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class MiMessagePresenceManager(
    context: Context,
    private val pushClient: () -> XiaomiPushClient?
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val store = MiMessagePresenceStore(appContext)
    /**
     * The single thread serializes all work on the plain, unsynchronized collections below, so
     * they must never be touched from another thread.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "MaiHoku-MiMessage-Presence").apply { isDaemon = true }
    }
    /**
     * Phone-to-MID lookups run here so that a slow lookup never stalls presence handling on the
     * worker.
     */
    private val resolverPool = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "MaiHoku-MiMessage-MID-Resolver").apply { isDaemon = true }
    }
    private val closed = AtomicBoolean(false)
    /**
     * Holds normalized phone keys whose lookup is in flight, so a repeated request cannot start a
     * second lookup.
     */
    private val resolvingPhones = mutableSetOf<String>()
    private val pendingMids = linkedSetOf<String>()
    /**
     * Holds MIDs whose expiry has already been handled by beginRevalidation; membership stops a
     * second revalidation and a repeated UNKNOWN dispatch.
     */
    private val expiredHandledMids = mutableSetOf<String>()
    private val revalidatingMids = mutableSetOf<String>()
    private val lastProbeAt = mutableMapOf<String, Long>()
    /**
     * Maps a phone key to its last request time. Order follows first insertion, because
     * reassigning an existing key keeps its place, so trimming drops the earliest-added phones
     * first.
     */
    private val watchedPhones = linkedMapOf<String, Long>()

    init {
        // Exceptions are logged and swallowed because a throwing task would cancel all later runs
        // of a fixed-rate schedule.
        worker.scheduleAtFixedRate(
            {
                runCatching { expireAndRefresh() }
                    .onFailure { error ->
                        MaiHokuLog.w(TAG, "Presence cache maintenance failed: ${error.javaClass.simpleName}")
                    }
            },
            CACHE_MAINTENANCE_INTERVAL_MS,
            CACHE_MAINTENANCE_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    fun request(phoneNumber: String) {
        if (closed.get()) return
        // runCatching absorbs the rejection thrown if close shuts the worker down between the
        // check and the submit.
        runCatching { worker.execute { requestOnWorker(phoneNumber) } }
    }

    fun onPresence(packet: SlimProtocol.PresencePacket) {
        if (closed.get()) return
        runCatching { worker.execute { processPresence(packet) } }
    }

    fun onBindAccepted() {
        if (closed.get()) return
        runCatching {
            worker.execute {
                refreshWatchedMids()
                flushPendingProbes()
            }
        }
    }

    fun onPushState(state: XiaomiPushState) {
        if (state == XiaomiPushState.BOUND) onBindAccepted()
    }

    /**
     * Runs on the caller's thread and reads only the store. It returns the MID only when the
     * cached presence passes the SMS check, and returns null for an invalid number, an unmapped
     * number or a missing presence.
     */
    fun sendTargetMid(phoneNumber: String, now: Long = System.currentTimeMillis()): String? {
        val phoneKey = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: return null
        val mid = store.findMidByPhoneKey(phoneKey) ?: return null
        val cached = store.getPresence(mid, now) ?: return null
        return if (
            MiMessagePresencePolicy.supportsSms(
                cached.status,
                cached.capabilities,
                cached.expiresAt,
                now
            )
        ) {
            mid
        } else {
            null
        }
    }

    private fun requestOnWorker(phoneNumber: String) {
        val phoneKey = MiMessagePresencePolicy.normalizePhoneNumber(phoneNumber) ?: run {
            MaiHokuLog.w(TAG, "Rejected invalid Presence recipient")
            return
        }
        MaiHokuLog.d(
            TAG,
            "Presence lookup requested recipient_digits=${phoneKey.count { it.isDigit() }}"
        )
        val now = System.currentTimeMillis()
        // Marking the phone as watched makes maintenance revalidate its MID instead of dropping it
        // when the cache expires.
        watchedPhones[phoneKey] = now
        trimWatchedPhones(now)

        val mid = store.findMidByPhoneKey(phoneKey)
        if (mid != null) {
            deliverCachedOrProbe(phoneKey, mid, now)
            return
        }

        if (!resolvingPhones.add(phoneKey)) return
        resolverPool.execute {
            // The lookup is given the caller's original number, while state is keyed by the
            // normalized form.
            val result = runCatching { XiaomiContactResolver.resolvePhoneToMid(appContext, phoneNumber) }
            if (closed.get()) return@execute
            runCatching {
                // The result goes back onto the worker, which owns resolvingPhones and the other
                // state; a failure to save the association is reported as UNKNOWN.
                worker.execute {
                    resolvingPhones.remove(phoneKey)
                    result.onSuccess { resolution ->
                        runCatching {
                            store.saveContact(phoneNumber, resolution.mid)
                            MaiHokuLog.i(
                                TAG,
                                "Phone-to-MID resolved phone_digits=${phoneKey.count { it.isDigit() }} " +
                                    "mid_length=${resolution.mid.length} device_id_source=${resolution.deviceIdSource}"
                            )
                            deliverCachedOrProbe(phoneKey, resolution.mid, System.currentTimeMillis())
                        }.onFailure { error ->
                            dispatchUnknown(phoneNumber)
                            MaiHokuLog.w(
                                TAG,
                                "Could not persist phone-to-MID association: ${error.javaClass.simpleName}"
                            )
                        }
                    }
                    result.onFailure { error ->
                        dispatchUnknown(phoneNumber)
                        MaiHokuLog.w(TAG, "Phone-to-MID lookup failed: ${error.javaClass.simpleName}")
                    }
                }
            }
        }
    }

    private fun deliverCachedOrProbe(phoneKey: String, mid: String, now: Long) {
        // The stored number is preferred, with the normalized key used when none is stored.
        val phoneNumber = store.findPhoneNumber(phoneKey) ?: phoneKey
        val cached = store.getPresence(mid, now)
        // A live cache entry answers the request directly, with no probe.
        if (cached != null) {
            expiredHandledMids.remove(mid)
            revalidatingMids.remove(mid)
            dispatch(phoneNumber, cached.status, cached.capabilities, cached.expiresAt)
            return
        } else if (store.hasPresenceRecord(mid)) {
            beginRevalidation(mid, now)
        } else if (mid !in expiredHandledMids) {
            dispatchUnknown(phoneNumber)
        }
        queueOrSendProbe(mid, now)
    }

    private fun processPresence(packet: SlimProtocol.PresencePacket) {
        // Only packets on channel 3, or with no channel at all, are accepted.
        if (packet.channelId != null && packet.channelId != "3") return
        val mid = jidMid(packet.from) ?: run {
            MaiHokuLog.w(TAG, "Ignored Presence with an invalid sender JID")
            return
        }
        val status = when (packet.type.lowercase(Locale.ROOT)) {
            "available" -> "AVAILABLE"
            "unavailable" -> "UNAVAILABLE"
            else -> {
                MaiHokuLog.d(TAG, "Ignored non-availability Presence type=${packet.type}")
                return
            }
        }
        // Capability bits are parsed only for available peers; an unavailable peer always reports
        // 0.
        val capabilities = if (status == "AVAILABLE") {
            MiMessagePresencePolicy.parseCapabilities(packet.clientAttributes)
        } else {
            0L
        }
        val now = System.currentTimeMillis()
        val changed = store.updatePresence(mid, status, capabilities, now)
        pendingMids.remove(mid)
        expiredHandledMids.remove(mid)
        revalidatingMids.remove(mid)

        val phoneNumbers = store.findPhoneNumbers(mid)
        // Listeners always get an expiry 60 s after receipt, whatever the packet says.
        val expiresAt = now + 60_000L
        phoneNumbers.forEach { phoneNumber ->
            dispatch(phoneNumber, status, capabilities, expiresAt)
        }
        MaiHokuLog.i(
            TAG,
            "Presence updated type=${status.lowercase(Locale.ROOT)} mid_length=${mid.length} " +
                "sms=${(capabilities and 1L) != 0L} " +
                "mapped_contacts=${phoneNumbers.size} changed=$changed"
        )
    }

    private fun queueOrSendProbe(mid: String, now: Long) {
        val client = pushClient()
        // A null or unbound client queues the MID for flushPendingProbes.
        if (client?.state != XiaomiPushState.BOUND) {
            pendingMids += mid
            return
        }
        // For example, with a probe sent at t=0, a request at t=30000 is skipped because 30000 <
        // 60000, while one at t=60000 sends again; a skipped MID keeps its place in pendingMids.
        if (now - (lastProbeAt[mid] ?: 0L) < PROBE_COOLDOWN_MS) return
        runCatching {
            client.sendPresenceProbe("$mid@xiaomi.com")
            lastProbeAt[mid] = now
            pendingMids.remove(mid)
            MaiHokuLog.i(TAG, "Presence probe sent chid=3 mid_length=${mid.length}")
        }.onFailure { error ->
            pendingMids += mid
            MaiHokuLog.w(TAG, "Presence probe deferred: ${error.javaClass.simpleName}")
        }
    }

    private fun flushPendingProbes() {
        val client = pushClient()
        if (client?.state != XiaomiPushState.BOUND) return
        val now = System.currentTimeMillis()
        // The set is copied because each send removes or re-adds entries while it is being
        // iterated.
        pendingMids.toList().forEach { queueOrSendProbe(it, now) }
    }

    private fun expireAndRefresh() {
        if (closed.get()) return
        val now = System.currentTimeMillis()
        store.expireDue(now).forEach { mid ->
            // Expired entries of recently watched phones are revalidated instead of dropped.
            val watched = store.findPhoneNumbers(mid).any { phone ->
                val key = MiMessagePresencePolicy.normalizePhoneNumber(phone)
                // A phone counts as watched when it was requested within the last 300000 ms (5
                // min); phones never requested return false.
                key != null && now - (watchedPhones[key] ?: return@any false) <= 300_000L
            }
            if (watched) {
                beginRevalidation(mid, now)
                // Queuing the MID as well ensures a probe is retried at the flush below if
                // revalidation could not send one.
                pendingMids += mid
            } else {
                store.deletePresence(mid)
                pendingMids.remove(mid)
                expiredHandledMids.remove(mid)
                revalidatingMids.remove(mid)
                lastProbeAt.remove(mid)
            }
        }
        trimWatchedPhones(now)
        // Refreshing before flushing lets MIDs of watched phones that have no cache and are past
        // their cooldown be probed in this same pass.
        refreshWatchedMids(now)
        flushPendingProbes()
    }

    private fun beginRevalidation(mid: String, now: Long) {
        // A failed add means revalidation already started for this MID, so each expiry triggers it
        // only once.
        if (!expiredHandledMids.add(mid)) return
        revalidatingMids += mid
        queueOrSendProbe(mid, now)
        // Without a fresh Presence within the grace period the record is dropped as unknown.
        worker.schedule(
            {
                // The task runs on the worker after 3 s. For example, a Presence arriving at 2 s
                // removes the MID from revalidatingMids, so the remove returns false here and
                // nothing is deleted.
                if (!closed.get() && revalidatingMids.remove(mid) && store.getPresence(mid) == null) {
                    store.deletePresence(mid)
                    store.findPhoneNumbers(mid).forEach(::dispatchUnknown)
                }
            },
            REVALIDATION_GRACE_MS,
            TimeUnit.MILLISECONDS
        )
    }

    private fun refreshWatchedMids(now: Long = System.currentTimeMillis()) {
        // Only queues MIDs; the caller must flush them for probes to be sent.
        watchedPhones.keys.toList().forEach { phoneKey ->
            val mid = store.findMidByPhoneKey(phoneKey) ?: return@forEach
            if (store.getPresence(mid, now) == null &&
                now - (lastProbeAt[mid] ?: 0L) >= PROBE_COOLDOWN_MS
            ) {
                pendingMids += mid
            }
        }
    }

    private fun trimWatchedPhones(now: Long) {
        // Entries requested more than 5 min ago are dropped first, then the oldest insertions
        // until at most 128 remain.
        val expired = watchedPhones.entries.filter { now - it.value > 300_000L }.map { it.key }
        expired.forEach(watchedPhones::remove)
        while (watchedPhones.size > MAX_WATCHED_PHONES) {
            val key = watchedPhones.entries.firstOrNull()?.key ?: break
            watchedPhones.remove(key)
        }
        // State for MIDs no longer linked to a watched phone is discarded, which also disarms any
        // pending revalidation task for them.
        val retainedMids = watchedPhones.keys.mapNotNull(store::findMidByPhoneKey).toSet()
        pendingMids.retainAll(retainedMids)
        expiredHandledMids.retainAll(retainedMids)
        revalidatingMids.retainAll(retainedMids)
        lastProbeAt.keys.retainAll(retainedMids)
    }

    private fun dispatchUnknown(phoneNumber: String) {
        // UNKNOWN always carries zero capabilities and zero expiry.
        dispatch(phoneNumber, "UNKNOWN", 0L, 0L)
    }

    private fun dispatch(
        phoneNumber: String,
        status: String,
        capabilities: Long,
        expiresAt: Long
    ) {
        MiMessageInboxBridge.dispatchPresenceChanged(
            appContext,
            phoneNumber,
            status,
            capabilities,
            expiresAt
        )
    }

    private fun jidMid(jid: String?): String? {
        // The length limit rejects oversized sender strings before any parsing.
        if (jid.isNullOrBlank() || jid.length > 256) return null
        val bareJid = jid.substringBefore('/')
        val separator = bareJid.indexOf('@')
        // The local part must be non-empty and the domain must equal xiaomi.com, ignoring case.
        if (separator <= 0 ||
            !bareJid.substring(separator + 1).lowercase(Locale.ROOT).equals("xiaomi.com")
        ) {
            return null
        }
        val mid = bareJid.substring(0, separator)
        return mid.takeIf { it.toLongOrNull()?.let { number -> number > 0L } == true }
    }

    override fun close() {
        // compareAndSet makes close run once; shutdownNow then interrupts running tasks and drops
        // queued ones, including pending grace checks.
        if (!closed.compareAndSet(false, true)) return
        worker.shutdownNow()
        resolverPool.shutdownNow()
        store.close()
    }

    companion object {
        private const val TAG = "MiMessagePresence"
        private const val PROBE_COOLDOWN_MS = 60_000L
        private const val REVALIDATION_GRACE_MS = 3_000L
        private const val CACHE_MAINTENANCE_INTERVAL_MS = 5_000L
        private const val MAX_WATCHED_PHONES = 128
    }
}
