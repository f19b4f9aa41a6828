/*
 * Checks the commit path of the Wi-Fi policy and the profile rules it rests on. An edit staged
 * with WifiPolicyCommitHook, together with what the save should show, is stored for that profile
 * once WifiManager.addNetwork saves it. A save nobody staged leaves the store at SYSTEM. The
 * second case checks WifiSecurityPolicy directly: profile keys ignore SSID quotes but still tell
 * SSIDs apart, and BSSIDs must have six groups, must not be all zeros and must not start with 01.
 */
package io.github.prireno.maihoku.features.wifi

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import io.github.prireno.maihoku.MaiHokuModule
import io.github.prireno.maihoku.ModuleHost
import io.github.prireno.maihoku.features.wifi.core.WifiConfigurationOverride
import io.github.prireno.maihoku.features.wifi.policy.WifiPolicyCommitHook
import io.github.prireno.maihoku.features.wifi.policy.WifiSaveExpectation
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicy
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicyStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WifiPolicyCommitHookTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val wifi = context.getSystemService(WifiManager::class.java)!!

    /** A WPA2 profile with PMF required and a BSSID lock, as the Settings dialog edits it. */
    private fun editedWpa2(ssid: String) = WifiConfiguration().apply {
        SSID = "\"$ssid\""
        // Android expects a passphrase inside double quotes, as with the SSID.
        preSharedKey = "\"password123\""
        BSSID = "aa:bb:cc:dd:ee:0f"
        // The framework records the saving app as creator; the Robolectric WifiManager does not.
        WifiConfiguration::class.java.getDeclaredField("creatorUid").apply { isAccessible = true }.setInt(this, Process.myUid())
        WifiConfigurationOverride.applySecurity(this, WifiSecurityMode.WPA2)
        WifiConfigurationOverride.applyPmf(this, true)
    }

    @Test
    fun stagedEditIsStoredPerProfileOnceTheSaveIsVerified() {
        ModuleHost.load(MaiHokuModule.SETTINGS)
        val config = editedWpa2("home")
        // Staged before addNetwork, so the hook already holds the expectation when the save
        // happens.
        WifiPolicyCommitHook.stage(
            config, context, config.SSID,
            WifiSaveExpectation(WifiSecurityMode.WPA2, pmf = true, bssidChanged = true, bssid = config.BSSID),
        )
        val id = wifi.addNetwork(config)
        // Runs the looper's pending and delayed work, so the hook's outcome is in the store before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        val saved = wifi.configuredNetworks.single { it.networkId == id }
        // Read back through the saved profile rather than the local config, so the check goes
        // through the profile key.
        assertEquals(WifiSecurityMode.WPA2, WifiSecurityPolicyStore.get(context, saved))
        // An unstaged save of another network stores nothing.
        val other = editedWpa2("office")
        val otherId = wifi.addNetwork(other)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // SYSTEM is what the store answers for a profile with nothing stored.
        assertEquals(WifiSecurityMode.SYSTEM, WifiSecurityPolicyStore.get(context, wifi.configuredNetworks.single { it.networkId == otherId }))
    }

    @Test
    fun profileKeysAndBssidRules() {
        assertNotEquals(WifiSecurityPolicy.keyForSsid("\"home\""), WifiSecurityPolicy.keyForSsid("\"office\""))
        // Quoted and unquoted forms of one SSID must map to the same profile key.
        assertEquals(WifiSecurityPolicy.keyForSsid("\"home\""), WifiSecurityPolicy.keyForSsid("home"))
        assertTrue(WifiSecurityPolicy.isValidBssid("aa:bb:cc:dd:ee:0f"))
        // A first octet of 01 has the IEEE group bit set, and the rule refuses it.
        assertFalse(WifiSecurityPolicy.isValidBssid("01:bb:cc:dd:ee:0f"))
        assertFalse(WifiSecurityPolicy.isValidBssid("00:00:00:00:00:00"))
        assertFalse(WifiSecurityPolicy.isValidBssid("aa:bb:cc:dd:ee"))
    }
}
