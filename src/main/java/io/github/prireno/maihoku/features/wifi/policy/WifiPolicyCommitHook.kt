/*
 * Commits a staged Wi-Fi security policy only after the platform has actually persisted the
 * requested fields, by hooking the WifiManager save, connect, addNetwork, updateNetwork, forget
 * and removeNetwork methods. The settings code calls stage() first; a hooked save then takes the
 * matching Pending, begins a Submission that cancels overlapping in-flight work and may publish a
 * temporary policy token, and then watches the listener callback or the return value. On
 * acceptance, saved networks are polled on the main looper up to six times, 650 ms apart; a full
 * match writes the policy and clears obsolete keys, while a mismatch or error finishes the
 * submission and shows a toast. Deletions follow the same path, clearing keys once the network ID
 * leaves a readable snapshot, and every submission is finished at the latest 20 seconds after it
 * is tracked.
 */
package io.github.prireno.maihoku.features.wifi.policy

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.wifi.core.WifiConfigurationOverride
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime
import io.github.prireno.maihoku.hook.ModuleResources
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

internal object WifiPolicyCommitHook : BaseHook() {
    override val name = "WifiPolicyCommit"
    private const val TAG = "WifiPolicyCommit"

    /**
     * Settings captured by stage(); createdAtMs is compared against PENDING_TTL_MS both when
     * pruning and when take() checks freshness.
     */
    data class Pending(
        val context: Context,
        val ssid: String,
        val expectation: WifiSaveExpectation,
        val networkId: Int,
        val profileKey: String?,
        val createdAtMs: Long = SystemClock.elapsedRealtime()
    )

    /**
     * One lifetime shared by staged Pendings, the age check in current() and the forced finish
     * scheduled by track().
     */
    private const val PENDING_TTL_MS = 20_000L
    /**
     * Weak keys let an entry go away together with its configuration object; the synchronized
     * wrapper guards access to the map itself.
     */
    private val pendingByConfig = Collections.synchronizedMap(
        WeakHashMap<WifiConfiguration, Pending>()
    )
    /**
     * Fallback lookup for when the hooked call receives a different configuration instance than
     * the staged one; insertion order lets stage() evict the oldest entries first.
     */
    private val pendingByProfile = LinkedHashMap<String, Pending>()
    private val generations = WifiSubmissionGenerations()
    /**
     * One in-flight save or deletion. aliases are the keys it claims against concurrent work; key,
     * expectation and token stay null for deletions; callbackAccepted stops a second success or a
     * late failure from being acted on.
     */
    private data class Submission(val generation: Long, val aliases: Set<String>,
        val context: Context, val ssid: String, val id: Int, val key: String?,
        val previousKeys: Set<String>, val expectation: WifiSaveExpectation?,
        val token: String?, val startedAt: Long = SystemClock.elapsedRealtime(),
        var callbackAccepted: Boolean = false
    )
    /**
     * In-flight submissions keyed by generation, read and changed only from synchronized methods.
     */
    private val active = LinkedHashMap<Long, Submission>()
    /**
     * Retries and expiry timers all run on the main thread, which is also where the failure toast
     * is shown.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Records what the user asked for before the platform call happens. The Pending is reachable
     * both through the exact config object and through its profile key.
     */
    @Synchronized
    fun stage(
        config: WifiConfiguration,
        context: Context,
        ssid: String,
        expectation: WifiSaveExpectation
    ) {
        // Keeps the application context when one exists, so the Pending does not hold an Activity
        // for its whole lifetime.
        val pending = Pending(
            context.applicationContext ?: context,
            ssid,
            expectation,
            config.networkId,
            WifiSecurityPolicyStore.keyForSubmission(config)
        )
        pendingByConfig[config] = pending
        // Expired entries are pruned before the new one is inserted, so an old entry cannot
        // displace a fresh one under the size cap.
        pendingByProfile.entries.removeAll {
            SystemClock.elapsedRealtime() - it.value.createdAtMs > PENDING_TTL_MS
        }
        pending.profileKey?.let { pendingByProfile[it] = pending }
        // Caps the map at eight entries by evicting the oldest key; a ninth distinct key removes
        // the first one that was inserted.
        while (pendingByProfile.size > 8)
            pendingByProfile.remove(pendingByProfile.keys.first())
    }

    /**
     * Returns the Pending only if it is still the registered entry for its key, is fresh, has the
     * same network identity, and its advanced fields still match the config. On success the
     * profile entry is consumed.
     */
    @Synchronized
    private fun take(config: WifiConfiguration): Pending? {
        val key = WifiSecurityPolicyStore.keyForSubmission(config)
        // The config-map entry is removed whatever the outcome, so a rejected Pending is not tried
        // again through that object.
        val pending = pendingByConfig.remove(config)
            ?: (if (key != null) pendingByProfile[key] else null)
            ?: return null
        // A Pending without a profile key can never be committed.
        val profileKey = pending.profileKey ?: return null
        // A newer stage() for the same key, or an eviction, replaces the entry; the older Pending
        // is then treated as superseded.
        if (pendingByProfile[profileKey] !== pending) return null
        val fresh = SystemClock.elapsedRealtime() - pending.createdAtMs <= PENDING_TTL_MS
        val sameIdentity = WifiPolicySubmissionMatch.matches(
            pending.profileKey,
            key,
            pending.networkId,
            config.networkId
        )
        if (!fresh || !sameIdentity) {
            MaiHokuLog.w(TAG, "Rejecting stale or different Wi-Fi profile submission " +
                "(fresh=$fresh sameIdentity=$sameIdentity); original save remains untouched")
            // Only stale entries are dropped; on an identity mismatch the entry stays for a later
            // submission that does match.
            if (!fresh) {
                pendingByProfile.remove(profileKey)
            }
            return null
        }
        // Builds candidate values in the same shape that verifyAndCommit later reads back from
        // persisted configs.
        val candidateSecurity = WifiSecurityPolicyStore.enabledSecurityTypes(config).toSet()
        val candidateFlags = WifiConfigurationOverride.savedFlags(config)
        val candidatePmf = candidateFlags.groupBy { it.type }
            .mapValues { (_, flags) -> flags.map { it.pmf }.toSet() }
        val candidateH2e = candidateFlags.filter { it.type ==
            WifiConfiguration.SECURITY_TYPE_SAE }.map { it.h2e }.toSet()
        // BSSID is compared lowercased, PMF is grouped per security type, and H2E is read only
        // from SAE flags.
        if (!pending.expectation.matches(candidateSecurity, candidatePmf, candidateH2e,
                setOf(config.BSSID?.lowercase(Locale.ROOT)))) {
            MaiHokuLog.w(TAG, "Wi-Fi submission no longer matches staged advanced fields")
            return null
        }
        // Consuming the entry means a second hooked call for the same profile proceeds without
        // policy handling.
        pendingByProfile.remove(profileKey)
        return pending
    }

    /**
     * Finds hook targets by reflection; each hook that fails to resolve is skipped, except that a
     * missing listener type disables everything.
     */
    override fun init(runtime: HookRuntime) {
        // Every listener proxy and the forget and async signatures depend on this type, so its
        // absence skips the synchronous hooks as well.
        val listenerType = WifiManager::class.java.declaredClasses.singleOrNull {
            it.simpleName == "ActionListener" && it.isInterface
        }
        if (listenerType == null) {
            MaiHokuLog.w(TAG, "WifiManager.ActionListener unavailable; policy commit disabled")
            return
        }
        val candidates = WifiManager::class.java.declaredMethods.filter { method ->
            method.name in setOf("save", "connect") && method.parameterTypes.size == 2 &&
                method.parameterTypes[0] == WifiConfiguration::class.java &&
                method.parameterTypes[1] == listenerType
        }
        candidates.forEach { method ->
            runtime.hooks.around(method, "wifi.policy.commit.${method.name}") {
                val config = arg(0) as? WifiConfiguration ?: return@around proceed()
                // Without a Pending, begin() still cancels overlapping active submissions and then
                // returns null, so the call proceeds unchanged.
                val submission = safeBegin(config, take(config)) ?: return@around proceed()
                val sourceListener = arg(1)
                // The proxy does its bookkeeping first and then always forwards, so a failure in
                // this module never swallows the caller's callback.
                replaceArg(1, Proxy.newProxyInstance(
                    listenerType.classLoader, arrayOf(listenerType)
                ) { proxy, listenerMethod, listenerArgs ->
                    runCatching {
                        when (listenerMethod.name) {
                            "onSuccess" -> accepted(submission, method.name)
                            "onFailure" -> rejected(submission)
                        }
                    }.onFailure {
                        MaiHokuLog.w(TAG, "Wi-Fi save callback bookkeeping failed", it)
                    }
                    forwardListener(proxy, listenerMethod, listenerArgs, sourceListener)
                })
                // A synchronous throw means no callback will arrive, so the submission is finished
                // to release its generation and token before rethrowing.
                try {
                    proceed()
                } catch (t: Throwable) {
                    finish(submission)
                    throw t
                }
            }
        }
        // These return the resulting network ID directly instead of reporting through a listener.
        val synchronousCandidates = WifiManager::class.java.declaredMethods.filter { method ->
            method.name in setOf("addNetwork", "updateNetwork") && method.parameterTypes.contentEquals(
                arrayOf(WifiConfiguration::class.java)
            ) && method.returnType == Int::class.javaPrimitiveType
        }
        synchronousCandidates.forEach { method ->
            runtime.hooks.around(method, "wifi.policy.commit.sync.${method.name}") {
                val config = arg(0) as? WifiConfiguration ?: return@around proceed()
                val submission = safeBegin(config, take(config)) ?: return@around proceed()
                val id = try {
                    proceed()
                } catch (t: Throwable) {
                    finish(submission)
                    throw t
                }
                val networkId = id as? Int
                // A result of 5 verifies against network 5; -1, or any non-Int result, counts as
                // rejection.
                if (networkId != null && networkId >= 0) {
                    accepted(submission, method.name, networkId)
                } else {
                    rejected(submission)
                }
                id
            }
        }
        // Matches forget(int, ActionListener), resolved with the same listener type as the saves.
        val forget = WifiManager::class.java.declaredMethods.firstOrNull {
            it.name == "forget" && it.parameterTypes.contentEquals(
                arrayOf(Int::class.javaPrimitiveType, listenerType)
            )
        }
        forget?.let { method ->
            runtime.hooks.around(method, "wifi.policy.clear-on-forget") {
                val networkId = arg(0) as? Int ?: return@around proceed()
                // Deletions have no staged Pending, so the application context is the only source
                // of a context.
                val context = settingsContext() ?: return@around proceed()
                val submission = safeDeletion(context, networkId) ?: return@around proceed()
                val sourceListener = arg(1)
                replaceArg(1, Proxy.newProxyInstance(
                    listenerType.classLoader, arrayOf(listenerType)
                ) { proxy, listenerMethod, listenerArgs ->
                    runCatching {
                        // Only success starts deletion cleanup; failure releases the claim when
                        // the submission is still current.
                        if (listenerMethod.name == "onSuccess") acceptedDeletion(submission)
                        if (listenerMethod.name == "onFailure") rejected(submission)
                    }.onFailure {
                        MaiHokuLog.w(TAG, "Wi-Fi deletion callback bookkeeping failed", it)
                    }
                    forwardListener(proxy, listenerMethod, listenerArgs, sourceListener)
                })
                try {
                    proceed()
                } catch (t: Throwable) {
                    finish(submission)
                    throw t
                }
            }
        }
        // Matches the boolean removeNetwork(int), which reports its outcome synchronously.
        val remove = WifiManager::class.java.declaredMethods.firstOrNull {
            it.name == "removeNetwork" && it.parameterTypes.contentEquals(
                arrayOf(Int::class.javaPrimitiveType)
            ) && it.returnType == Boolean::class.javaPrimitiveType
        }
        remove?.let { method ->
            runtime.hooks.around(method, "wifi.policy.clear-on-remove") {
                val networkId = arg(0) as? Int ?: return@around proceed()
                val context = settingsContext() ?: return@around proceed()
                val submission = safeDeletion(context, networkId) ?: return@around proceed()
                val result = try { proceed() } catch (t: Throwable) {
                    finish(submission); throw t
                }
                // Anything other than true, including null, is handled as a failed removal.
                if (result == true) acceptedDeletion(submission) else rejected(submission)
                result
            }
        }
        MaiHokuLog.i(TAG, "Monitoring ${candidates.size} asynchronous and " +
            "${synchronousCandidates.size} synchronous saves; forget=${forget != null}, " +
            "remove=${remove != null}")
    }

    /**
     * Returns null on any reflective failure, and every caller then proceeds without hooking.
     */
    private fun settingsContext(): Context? = runCatching {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()

    /**
     * Unwraps InvocationTargetException so the caller sees the listener's own exception, not the
     * reflection wrapper.
     */
    private fun forwardListener(
        proxy: Any,
        method: Method,
        args: Array<out Any?>?,
        original: Any?
    ) = try {
        // Hand the callback to the caller's own listener; without one, answer
        // the Object methods for the proxy itself.
        if (original != null) {
            method.invoke(original, *(args ?: emptyArray()))
        } else {
            when {
                // Without a caller listener, the Object methods use proxy identity so the proxy
                // behaves consistently in maps; every other callback returns null.
                method.declaringClass == Any::class.java && method.name == "equals" ->
                    proxy === args?.firstOrNull()
                method.declaringClass == Any::class.java && method.name == "hashCode" ->
                    System.identityHashCode(proxy)
                method.declaringClass == Any::class.java && method.name == "toString" ->
                    "MaiHokuWifiPolicyListener"
                else -> null
            }
        }
    } catch (error: InvocationTargetException) {
        throw error.cause ?: error
    }

    /**
     * For networkId 3 and keys {a}, the result is {a, id:3}; a negative ID adds nothing, so the
     * result can be empty.
     */
    private fun aliases(networkId: Int, profileKeys: Set<String>): Set<String> =
        profileKeys + listOfNotNull(networkId.takeIf { it >= 0 }?.let { "id:$it" })

    /**
     * Errors while beginning are logged and turned into null, so the hooked call still runs
     * untouched.
     */
    private fun safeBegin(config: WifiConfiguration, request: Pending?): Submission? =
        runCatching { begin(config, request) }.onFailure {
            MaiHokuLog.w(TAG, "Cannot stage Wi-Fi save", it)
        }.getOrNull()

    private fun safeDeletion(context: Context, networkId: Int): Submission? =
        runCatching { beginDeletion(context, networkId) }.onFailure {
            MaiHokuLog.w(TAG, "Cannot stage Wi-Fi deletion", it)
        }.getOrNull()

    /**
     * Builds a Submission for a staged save. Any save touching the same keys or network ID also
     * cancels older submissions, even when it is not staged itself.
     */
    @Synchronized
    private fun begin(config: WifiConfiguration, request: Pending?): Submission? {
        val context = request?.context ?: settingsContext() ?: return null
        val key = WifiSecurityPolicyStore.keyForSubmission(config)
        val ssid = config.SSID.orEmpty()
        // An unstaged save with nothing active has nothing to invalidate, so the store is not read
        // at all.
        if (request == null && active.isEmpty()) return null
        val savedMatches = WifiSecurityPolicyStore.savedNetworks(context, ssid)
            .groupBy { it.networkId }
        // A new config with no ID is resolved by finding its key among saved networks with the
        // same SSID. It must match exactly one ID, otherwise -1.
        val networkId = if (config.networkId >= 0) config.networkId else savedMatches.filterValues {
            key != null && key in WifiSecurityPolicyStore.profileKeys(it)
        }.keys.singleOrNull() ?: -1
        val previous = savedMatches[networkId].orEmpty()
        val previousKeys = WifiSecurityPolicyStore.profileKeys(previous)
        val affectedKeys = aliases(networkId, previousKeys + listOfNotNull(key))
        if (affectedKeys.isEmpty()) return null
        // Runs before the staged-only checks below, so a plain save of the same network still
        // cancels an in-flight commit.
        invalidate(affectedKeys)
        if (request == null || key == null) return null
        // A missing requested mode falls back to the stored mode of the previous profiles; the
        // last argument tells whether the SSID maps to a single saved network ID.
        val expectation = request.expectation.copy(
            mode = request.expectation.mode ?: WifiSecurityPolicyStore.storedModeForProfiles(
                context, previous, savedMatches.size == 1
            )
        )
        val generation = generations.begin(affectedKeys)
        // A failure to publish is tolerated: the token is then null, and current() skips the token
        // check.
        val token = runCatching {
            expectation.mode?.let { WifiSecurityPolicyStore.beginSubmission(context, key, it) }
        }.onFailure { MaiHokuLog.w(TAG, "Cannot publish temporary Wi-Fi policy", it) }
            .getOrNull()
        return Submission(
            generation, affectedKeys, context, ssid, networkId, key,
            previousKeys, expectation, token
        ).also(::track)
    }

    /**
     * Invalidates overlapping work before checking that the network exists, so a forget of an
     * unknown ID still cancels claims on "id:N".
     */
    @Synchronized
    private fun beginDeletion(context: Context, networkId: Int): Submission? {
        val previous = WifiSecurityPolicyStore.savedNetworksById(context, networkId)
        val previousKeys = WifiSecurityPolicyStore.profileKeys(previous)
        val affectedKeys = aliases(networkId, previousKeys)
        invalidate(affectedKeys)
        if (previous.isEmpty()) return null
        return Submission(generations.begin(affectedKeys), affectedKeys, context,
            previous.first().SSID.orEmpty(), networkId, null, previousKeys, null, null
        ).also(::track)
    }

    /**
     * Copies the matches first because finish() removes entries from active.
     */
    private fun invalidate(claims: Set<String>) {
        active.values.filter { it.aliases.any(claims::contains) }.toList()
            .forEach(::finish)
    }

    /**
     * The scheduled finish always runs, but finish() ignores submissions that already ended.
     */
    private fun track(submission: Submission) {
        active[submission.generation] = submission
        handler.postDelayed({ finish(submission) }, PENDING_TTL_MS)
    }

    /**
     * Current means at most 20 s old, still the latest generation for its aliases, and, if a token
     * exists, still the store's current submission. A store error counts as not current.
     */
    private fun current(submission: Submission): Boolean {
        val elapsed = SystemClock.elapsedRealtime() - submission.startedAt
        return elapsed in 0..PENDING_TTL_MS &&
            generations.isCurrent(submission.generation, submission.aliases) &&
            (submission.token == null || runCatching {
                WifiSecurityPolicyStore.isCurrentSubmission(
                    submission.context, checkNotNull(submission.key), submission.token
                )
            }.getOrDefault(false))
    }

    /**
     * Idempotent: only the first call for a generation releases it and ends the temporary
     * submission.
     */
    @Synchronized
    private fun finish(submission: Submission) {
        if (active.remove(submission.generation) == null) return
        generations.finish(submission.generation)
        runCatching {
            WifiSecurityPolicyStore.endSubmission(
                submission.context, submission.key, submission.token
            )
        }.onFailure { MaiHokuLog.w(TAG, "Cannot clear temporary Wi-Fi policy", it) }
    }

    /**
     * Only the first success on a current submission is acted on. Verification starts with six
     * attempts, about 3.9 s at most, within the 20 s lifetime.
     */
    @Synchronized
    private fun accepted(
        submission: Submission,
        operation: String,
        resultId: Int = submission.id
    ) {
        if (!current(submission) || submission.callbackAccepted) return
        submission.callbackAccepted = true
        pollPersistedSecurity(submission, resultId, operation, attempts = 6)
    }

    /**
     * A failure after an accepted success is ignored, so verification that has already started
     * keeps running.
     */
    @Synchronized
    private fun rejected(submission: Submission) {
        if (current(submission) && !submission.callbackAccepted) finish(submission)
    }

    /**
     * Every attempt is delayed 650 ms on the main looper; any exception ends the submission rather
     * than retrying.
     */
    private fun pollPersistedSecurity(
        submission: Submission,
        resultId: Int,
        operation: String,
        attempts: Int
    ) {
        handler.postDelayed({
            runCatching {
                verifyAndCommit(submission, resultId, operation, attempts)
            }.onFailure {
                MaiHokuLog.w(TAG, "Wi-Fi save verification failed", it)
                finish(submission)
            }
        }, 650L)
    }

    /**
     * Reads saved networks back and commits only if exactly one network for the SSID carries the
     * submission's key and its fields match the expectation. Otherwise it retries until the
     * attempts run out, then reports failure.
     */
    @Synchronized
    private fun verifyAndCommit(
        submission: Submission,
        resultId: Int,
        operation: String,
        attempts: Int
    ) {
        if (!current(submission)) { finish(submission); return }
        val expectation = checkNotNull(submission.expectation)
        val key = checkNotNull(submission.key)
        val snapshot = WifiSecurityPolicyStore.readSavedNetworks(submission.context)
        // An unreadable snapshot leaves grouped null and saved empty, which counts as a mismatch
        // and triggers a retry.
        val grouped = snapshot?.filter {
            WifiSecurityPolicy.normalizeSsid(it.SSID.orEmpty()) ==
                WifiSecurityPolicy.normalizeSsid(submission.ssid)
        }?.groupBy { it.networkId }
        // A negative resultId accepts any ID for the SSID; the canonical key of that ID's configs
        // must equal the submitted key.
        val saved = grouped.orEmpty().filter { (networkId, configs) ->
            (resultId < 0 || networkId == resultId) && key ==
                WifiSecurityPolicyStore.canonicalKey(configs)
        }
        // Two matching IDs are ambiguous, so the attempt is treated as a mismatch.
        val saveResult = saved.entries.singleOrNull()
        val savedConfigs = saveResult?.value.orEmpty()
        val enabled = savedConfigs.map(WifiSecurityPolicyStore::enabledSecurityTypes)
        val enabledTypes = enabled.flatten().toSet()
        // Each saved profile must carry a security type, and when PMF or H2E was
        // requested its override flags must cover exactly its enabled types.
        val typesMatch = enabled.all { it.isNotEmpty() } && (expectation.pmf == null &&
            expectation.h2e == null || enabled.zip(savedConfigs.map(
            WifiConfigurationOverride::savedFlags)).all { (types, flags) ->
            types.toSet() == flags.map { it.type }.toSet()
            })
        val savedFlags = savedConfigs.map(WifiConfigurationOverride::savedFlags).flatten()
        val pmf = savedFlags.groupBy { it.type }.mapValues { (_, v) -> v.map { it.pmf }.toSet() }
        val h2e = savedFlags.filter { it.type == WifiConfiguration.SECURITY_TYPE_SAE }.map { it.h2e }.toSet()
        val bssids = savedConfigs.map { it.BSSID?.lowercase(Locale.ROOT) }.toSet()
        val matched = saveResult != null && typesMatch &&
            expectation.matches(enabledTypes, pmf, h2e, bssids)
        if (matched) {
            // Keys that other IDs with the same SSID still hold are never written or cleared here.
            val collisions = grouped.orEmpty()
                .filterKeys { it != saveResult.key }.values
                .flatMap(WifiSecurityPolicyStore::profileKeys).toSet()
            val mutation = runCatching {
                if (key in collisions || !current(submission)) return@runCatching false
                // With no mode there is nothing to write, which counts as written; otherwise only
                // an explicit false from the store fails.
                val written = expectation.mode?.let {
                    WifiSecurityPolicyStore.putByKey(submission.context, key, it)
                } != false
                if (!written) return@runCatching false
                val current = expectation.mode != null
                // With a mode, only the submitted key stays valid; without one, every key of the
                // saved profiles is kept.
                val newKeys = if (current) setOf(key) else WifiSecurityPolicyStore
                    .profileKeys(savedConfigs)
                val obsoleteKeys = WifiPolicySubmissionMatch.obsoleteKeys(
                    submission.previousKeys, newKeys, collisions
                )
                val allCleared = obsoleteKeys
                    .map { WifiSecurityPolicyStore.clearKey(submission.context, it) }.all { it }
                // The legacy entry is left alone only when there was no mode and no obsolete keys;
                // otherwise clearing it must also succeed.
                val legacyCleared = (expectation.mode == null &&
                    obsoleteKeys.isEmpty()) || WifiSecurityPolicyStore.clearLegacy(
                    submission.context, submission.ssid, saveResult.key, grouped?.size == 1
                )
                allCleared && legacyCleared
            }.onFailure {
                MaiHokuLog.w(TAG, "Wi-Fi policy persistence failed", it)
            }.getOrDefault(false)
            // The submission is finished before reporting, so a failure toast never leaves a claim
            // behind.
            finish(submission)
            if (mutation) {
                MaiHokuLog.i(TAG, "Verified saved Wi-Fi options via $operation; " +
                    "enabled=$enabledTypes")
            } else {
                notifyFailure(submission)
            }
        } else if (attempts > 1) {
            pollPersistedSecurity(submission, resultId, operation, attempts - 1)
        } else {
            finish(submission)
            MaiHokuLog.w(TAG, "Wi-Fi $operation accepted but requested fields were not persisted; " +
                "enabled=$enabledTypes")
            notifyFailure(submission)
        }
    }

    @Synchronized
    private fun acceptedDeletion(submission: Submission) {
        if (!current(submission) || submission.callbackAccepted) return
        submission.callbackAccepted = true
        completeDeletion(submission)
    }

    @Synchronized
    private fun completeDeletion(submission: Submission, attempts: Int = 6) {
        if (!current(submission)) { finish(submission); return }
        val snapshot = WifiSecurityPolicyStore.readSavedNetworks(submission.context)
        // Clear the policy only once a readable snapshot no longer holds the
        // network ID; otherwise retry until the attempts run out.
        val hasKnownSnapshot = snapshot != null
        val removed = hasKnownSnapshot &&
            snapshot.none { it.networkId == submission.id }
        // Key clearing happens only when a readable snapshot no longer holds the ID; the
        // submission is finished even if clearing throws.
        if (removed) {
            // Keys still held by remaining networks are kept, since another profile may share
            // them.
            val remainingKeys = snapshot.orEmpty().groupBy { it.networkId }
                .values.flatMap(WifiSecurityPolicyStore::profileKeys).toSet()
            runCatching {
                (submission.previousKeys - remainingKeys).forEach { key ->
                    if (!WifiSecurityPolicyStore.clearKey(submission.context, key)) {
                        MaiHokuLog.w(TAG, "Could not clear Wi-Fi policy")
                    }
                }
                // Passes whether any network with the same SSID still exists to the legacy clear.
                val ssidAbsent = snapshot.orEmpty().none { WifiSecurityPolicy.normalizeSsid(
                    it.SSID.orEmpty()) == WifiSecurityPolicy.normalizeSsid(submission.ssid) }
                if (!WifiSecurityPolicyStore.clearLegacy(submission.context, submission.ssid,
                        submission.id, ssidAbsent)) MaiHokuLog.w(TAG, "Could not clear legacy Wi-Fi policy")
            }.onFailure { MaiHokuLog.w(TAG, "Failed to clear forgotten Wi-Fi policy", it) }
            finish(submission)
        } else if (attempts > 1) {
            handler.postDelayed({
                runCatching { completeDeletion(submission, attempts - 1) }
                    .onFailure {
                        MaiHokuLog.w(TAG, "Wi-Fi deletion verification failed", it)
                        finish(submission)
                    }
            }, 650L)
        } else {
            finish(submission)
        }
    }

    /**
     * Long toast on the submission's context; failures to show it are only logged.
     */
    private fun notifyFailure(submission: Submission) {
        runCatching {
            Toast.makeText(submission.context, ModuleResources.text(
                submission.context, R.string.wifi_security_not_applied
            ), Toast.LENGTH_LONG).show()
        }.onFailure {
            MaiHokuLog.w(TAG, "Unable to display Wi-Fi save verification notice", it)
        }
    }
}
