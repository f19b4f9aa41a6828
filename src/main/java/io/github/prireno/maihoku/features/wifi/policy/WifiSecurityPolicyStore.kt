/*
 * Stores a security mode for each saved Wi-Fi profile in Settings.Global, under a hashed key built
 * from the profile's SSID, declared security types, creator uid, shared flag and BSSID.
 * keyForProfile builds these keys. get reads them and can fall back, through
 * storedModeForProfiles, to older per-network and per-SSID keys. Each profile key also maps to a
 * pending slot. beginSubmission fills that slot with a token holding the mode, boot count, elapsed
 * time and a random UUID. isCurrentSubmission and pendingMode check the token through
 * WifiPendingToken, and endSubmission removes it. Hidden fields and security params are read by
 * reflection, and a default is used whenever that fails.
 */
package io.github.prireno.maihoku.features.wifi.policy

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

object WifiSecurityPolicyStore {
    private const val PROFILE_PREFIX = "maihoku.wifi.security.v3."

    /**
     * Returns null when no types are given. Types are de-duplicated and sorted, so [3,1,3] and
     * [1,3] give the same key. NUL separators keep the fields apart, a null BSSID hashes as empty,
     * and S or P records the shared flag.
     */
    fun keyForProfile(
        ssid: String,
        securityTypes: List<Int>,
        creatorUid: Int,
        shared: Boolean,
        bssid: String?
    ) = securityTypes.distinct().sorted().takeIf { it.isNotEmpty() }?.let { types ->
        "$PROFILE_PREFIX${WifiSecurityPolicy.hashIdentity(
            WifiSecurityPolicy.normalizeSsid(ssid) +
                "\u0000${types.joinToString(",")}" +
                "\u0000$creatorUid${if (shared) "\u0000S" else "\u0000P"}" +
                "\u0000${bssid.orEmpty().lowercase()}"
        )}"
    }

    fun keyForProfile(config: WifiConfiguration) = keyForProfile(
        config.SSID.orEmpty(),
        declaredSecurityTypes(config),
        config.intField("creatorUid", -1),
        config.booleanField("shared", true),
        config.BSSID
    )

    /**
     * When networkId is negative, the creator is taken as this process's uid, which is also the
     * fallback when reflection fails. keyForProfile uses -1 instead. A key computed here therefore
     * matches the saved row's key only when the system records this uid as creator.
     */
    fun keyForSubmission(config: WifiConfiguration): String? = keyForProfile(
        config.SSID.orEmpty(),
        declaredSecurityTypes(config),
        if (config.networkId < 0) android.os.Process.myUid() else config.intField("creatorUid", android.os.Process.myUid()),
        config.booleanField("shared", true),
        config.BSSID
    )

    /**
     * Returns false without writing for any key that lacks the v3 prefix.
     */
    fun putByKey(context: Context, key: String, mode: WifiSecurityMode) = key.startsWith(PROFILE_PREFIX) &&
        Settings.Global.putString(context.contentResolver, key, mode.value)

    /**
     * Each profile key maps to exactly one pending slot, so a newer pending token replaces an
     * older one.
     */
    private fun transientKey(key: String) = key.replace(PROFILE_PREFIX, "maihoku.wifi.pending.v1.")

    private fun boot(context: Context) = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

    /**
     * Returns null when the key is missing or unprefixed, when the boot count is unavailable, or
     * when the write fails. The token has the form "mode:boot:elapsed:uuid". Writing it overwrites
     * any earlier token for this profile, which makes that earlier holder's isCurrentSubmission
     * return false.
     */
    fun beginSubmission(context: Context, key: String?, mode: WifiSecurityMode): String? {
        if (key == null || !key.startsWith(PROFILE_PREFIX)) return null
        val boot = boot(context)
        if (boot < 0) return null
        val token = "${mode.value}:$boot:${SystemClock.elapsedRealtime()}:${UUID.randomUUID()}"
        return token.takeIf { Settings.Global.putString(context.contentResolver, transientKey(key), it) }
    }

    /**
     * Both checks must pass: the slot must hold exactly this token, and WifiPendingToken must
     * accept it for the current boot count and clock.
     */
    fun isCurrentSubmission(context: Context, key: String, token: String): Boolean =
        Settings.Global.getString(context.contentResolver, transientKey(key)) == token &&
            WifiPendingToken.mode(token, boot(context), SystemClock.elapsedRealtime()) != null

    fun endSubmission(context: Context, key: String?, token: String?) {
        if (key == null || token == null) return
        val pending = transientKey(key)
        // The slot is cleared only if it still holds the caller's token, so ending an older
        // submission does not erase a newer one.
        if (Settings.Global.getString(context.contentResolver, pending) == token)
            Settings.Global.putString(context.contentResolver, pending, null)
    }

    /**
     * Returns null when the profile has no key or its slot is empty or rejected.
     */
    fun pendingMode(context: Context, config: WifiConfiguration): WifiSecurityMode? {
        val key = keyForProfile(config) ?: return null
        return WifiPendingToken.mode(
            Settings.Global.getString(context.contentResolver, transientKey(key)),
            boot(context),
            SystemClock.elapsedRealtime()
        )
    }

    // Hidden API: skips params that are disabled or were added by auto-upgrade.
    fun declaredSecurityTypes(config: WifiConfiguration): List<Int> = runCatching {
        // Any reflection failure yields an empty list, which makes keyForProfile return null. A
        // missing isEnabled counts as enabled, and a missing isAddedByAutoUpgrade counts as not
        // added.
        val params = WifiConfiguration::class.java.getMethod("getSecurityParamsList").invoke(config) as? List<*>
        params?.filter {
            val klass = it!!.javaClass
            runCatching { klass.getMethod("isEnabled").invoke(it) as Boolean }.getOrDefault(true) &&
                !runCatching { klass.getMethod("isAddedByAutoUpgrade").invoke(it) as Boolean }.getOrDefault(false)
        }?.mapNotNull { param -> runCatching { param!!.javaClass.getMethod("getSecurityType").invoke(param) as Int }.getOrNull() }
            ?.distinct()
            ?.sorted()
            .orEmpty()
    }.getOrDefault(emptyList())

    /**
     * Unlike declaredSecurityTypes, this keeps auto-upgrade params, so it can list more types.
     */
    fun enabledSecurityTypes(config: WifiConfiguration): List<Int> = runCatching {
        val params = WifiConfiguration::class.java.getMethod("getSecurityParamsList").invoke(config) as? List<*>
        params?.filter {
            runCatching { it!!.javaClass.getMethod("isEnabled").invoke(it) as Boolean }.getOrDefault(true)
        }?.mapNotNull { param -> runCatching { param!!.javaClass.getMethod("getSecurityType").invoke(param) as Int }.getOrNull() }
            ?.distinct()
            ?.sorted()
            .orEmpty()
    }.getOrDefault(emptyList())

    /**
     * Reads a declared field with access checks turned off, and returns the default on any
     * failure.
     */
    private fun WifiConfiguration.intField(name: String, default: Int) = runCatching {
        WifiConfiguration::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(this)
    }.getOrDefault(default)

    private fun WifiConfiguration.booleanField(name: String, default: Boolean) = runCatching {
        WifiConfiguration::class.java.getDeclaredField(name).apply { isAccessible = true }.getBoolean(this)
    }.getOrDefault(default)

    fun get(
        context: Context, config: WifiConfiguration,
        allowLegacyMigration: Boolean = false
    ): WifiSecurityMode {
        // With no derivable key the mode is SYSTEM. A stored v3 value wins over everything else.
        val key = keyForProfile(config) ?: return WifiSecurityMode.SYSTEM
        Settings.Global.getString(context.contentResolver, key)?.let {
            return WifiSecurityMode.fromStorage(it)
        }
        // Without migration, only the v3 key is consulted.
        if (!allowLegacyMigration) return WifiSecurityMode.SYSTEM
        val savedRows = savedNetworks(context, config.SSID.orEmpty())
        val profiles = savedRows.filter { it.networkId == config.networkId }
        // uniqueSsid is true only when every saved row with this SSID has the same networkId. For
        // example, ids 4 and 4 give one distinct id, so the result is true; ids 4 and 7 give
        // false.
        return storedModeForProfiles(context, profiles, savedRows.map { it.networkId }.distinct().size == 1)
            ?: WifiSecurityMode.SYSTEM
    }

    fun storedModeForProfiles(
        context: Context,
        rows: List<WifiConfiguration>,
        uniqueSsid: Boolean
    ): WifiSecurityMode? {
        if (rows.isEmpty()) return null
        // If the rows' keys hold differing stored modes, this returns null instead of picking one.
        // If they all agree, it returns that mode.
        profileKeys(rows).mapNotNull { storedMode(context, it) }.distinct().takeIf { it.isNotEmpty() }?.let {
            return it.singleOrNull()
        }
        // Legacy keys are tried only for a unique SSID. The v2 key uses the first row's networkId,
        // and the per-SSID key is the last resort.
        if (!uniqueSsid) return null
        val profile = rows.first()
        val ssid = profile.SSID.orEmpty()
        val value = Settings.Global.getString(
            context.contentResolver,
            "maihoku.wifi.security.v2." +
                WifiSecurityPolicy.hashIdentity(WifiSecurityPolicy.normalizeSsid(ssid) + "\u0000" + profile.networkId)
        ) ?: Settings.Global.getString(context.contentResolver, WifiSecurityPolicy.keyForSsid(ssid))
        return value?.let(WifiSecurityMode::fromStorage)
    }

    fun storedMode(context: Context, key: String): WifiSecurityMode? =
        Settings.Global.getString(context.contentResolver, key)?.let(WifiSecurityMode::fromStorage)

    fun clearKey(context: Context, key: String): Boolean =
        key.startsWith(PROFILE_PREFIX) && Settings.Global.putString(context.contentResolver, key, null)

    fun clearLegacy(context: Context, ssid: String, id: Int, lastProfile: Boolean): Boolean {
        val profileCleared = Settings.Global.putString(
            context.contentResolver,
            "maihoku.wifi.security.v2." +
                WifiSecurityPolicy.hashIdentity(WifiSecurityPolicy.normalizeSsid(ssid) + "\u0000" + id),
            null
        )
        // The per-SSID key is removed only for the last profile. Otherwise that step counts as
        // successful.
        val ssidCleared = !lastProfile ||
            Settings.Global.putString(context.contentResolver, WifiSecurityPolicy.keyForSsid(ssid), null)
        return profileCleared && ssidCleared
    }

    /**
     * A negative id or an unreadable network list gives an empty result.
     */
    fun savedNetworksById(context: Context, id: Int): List<WifiConfiguration> =
        if (id < 0) emptyList()
        else readSavedNetworks(context)?.filter { it.networkId == id }.orEmpty()

    /**
     * Uses the same fallbacks as keyForProfile(config), -1 and true, so the keys from profileKeys
     * match the keys from get.
     */
    private fun WifiConfiguration.identity() = WifiProfileIdentity(
        networkId,
        SSID.orEmpty(),
        declaredSecurityTypes(this),
        intField("creatorUid", -1),
        booleanField("shared", true),
        BSSID
    )

    fun profileKeys(configs: List<WifiConfiguration>) =
        WifiProfileRows.keys(configs.map { it.identity() })

    fun canonicalKey(configs: List<WifiConfiguration>) =
        WifiProfileRows.canonicalKey(configs.map { it.identity() })

    /**
     * Returns null if the WifiManager call throws. Rows with negative ids are dropped.
     */
    @Suppress("DEPRECATION")
    fun readSavedNetworks(context: Context): List<WifiConfiguration>? = runCatching {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
            .configuredNetworks
            ?.filter { it.networkId >= 0 }
    }.getOrNull()

    /**
     * Compares the normalized forms of both SSIDs.
     */
    fun savedNetworks(context: Context, ssid: String) =
        readSavedNetworks(context).orEmpty()
            .filter { config ->
                WifiSecurityPolicy.normalizeSsid(config.SSID.orEmpty()) ==
                    WifiSecurityPolicy.normalizeSsid(ssid)
            }
}
