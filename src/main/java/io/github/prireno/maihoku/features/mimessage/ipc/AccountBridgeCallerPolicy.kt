/*
 * Decides who may use the account bridge. A caller is trusted when its package is either a
 * messaging host or a privileged identity source, and each bridge method is then allowed for only
 * one of those two groups.
 */
package io.github.prireno.maihoku.features.mimessage.ipc

object AccountBridgeCallerPolicy {
    private val messagingHosts = setOf("com.google.android.apps.messaging", "com.android.messaging")
    private val privilegedIdentitySources = setOf("com.android.mms", "com.android.phone")
    private val trustedPackages = messagingHosts + privilegedIdentitySources

    /**
     * Requires a non-negative uid and that the claimed package appears among that uid's packages,
     * so a null package list or an INVALID_UID (-1) sender always fails.
     */
    fun isTrusted(
        senderUid: Int,
        senderPackage: String?,
        packagesForUid: Array<out String>?,
    ): Boolean = senderUid >= 0 &&
        senderPackage != null &&
        senderPackage in trustedPackages &&
        packagesForUid?.contains(senderPackage) == true

    /**
     * Unknown methods return false; for example com.android.phone may call
     * importPrivilegedSimIdentity but not getStatus.
     */
    fun canInvoke(senderPackage: String?, method: String): Boolean = when (method) {
        "getStatus",
        "refreshMixinCredentials",
        "startActivation",
        "openPassport",
        "startPushCore",
        "stopPushCore",
        -> senderPackage in messagingHosts

        "importPrivilegedSimIdentity",
        "invalidatePrivilegedSimIdentity",
        -> senderPackage in privilegedIdentitySources

        else -> false
    }
}
