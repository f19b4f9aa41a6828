/*
 * Loads the module the way it loads into system_server and starts the Wi-Fi service, so the policy
 * hook is installed on the service's class loader. It then calls
 * WifiConfigurationUtil.addUpgradableSecurityTypeIfNecessary on two PSK profiles. The one pinned
 * to WPA2 in the policy store keeps PSK alone, while the unpinned one gains SAE.
 */
package io.github.prireno.maihoku.features.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import com.android.server.SystemServiceManager
import com.android.server.wifi.WifiConfigurationUtil
import com.android.server.wifi.WifiService
import io.github.libxposed.api.SystemServerLoadedParam
import io.github.prireno.maihoku.ModuleHost
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicyStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WifiServicePolicyHookTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun psk(ssid: String) = WifiConfiguration().apply {
        SSID = "\"$ssid\""
        setSecurityParams(WifiConfiguration.SECURITY_TYPE_PSK)
    }

    /**
     * Lists the security types the profile has enabled, in order.
     */
    private fun types(config: WifiConfiguration) = WifiSecurityPolicyStore.enabledSecurityTypes(config)

    @Test
    fun pinnedProfileLosesTheAutomaticSaeUpgrade() {
        ModuleHost.load("android", isSystemServer = true)
            .forEach { it.onSystemServerLoaded(SystemServerLoadedParam(context.classLoader)) }
        // system_server starts the Wi-Fi service; its loader then gets the policy hook.
        runCatching { SystemServiceManager(context).startService(WifiService::class.java) }

        val pinned = psk("pinned")
        // The pin must be stored before the upgrade call, which looks it up by profile key; !!
        // fails the test if the profile has no key.
        WifiSecurityPolicyStore.putByKey(context, WifiSecurityPolicyStore.keyForProfile(pinned)!!, WifiSecurityMode.WPA2)
        WifiConfigurationUtil.addUpgradableSecurityTypeIfNecessary(pinned)
        assertEquals(listOf(WifiConfiguration.SECURITY_TYPE_PSK), types(pinned))

        val free = psk("free")
        WifiConfigurationUtil.addUpgradableSecurityTypeIfNecessary(free)
        assertEquals(listOf(WifiConfiguration.SECURITY_TYPE_PSK, WifiConfiguration.SECURITY_TYPE_SAE), types(free))
    }
}
