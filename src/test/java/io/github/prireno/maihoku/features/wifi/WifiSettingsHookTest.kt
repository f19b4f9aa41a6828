/*
 * Tests the module's Settings hooks on the stock Wi-Fi dialog. The file-level addSavedNetwork
 * helper, which other tests also use, stores a network with a password and one security type and
 * returns its id. Each test gets the hooks loaded and a fresh activity. dialog() opens WifiDialog2
 * and fills the module's security, PMF and BSSID rows through WifiConnectionState. One case checks
 * the configuration the controller builds and that saving it stores the WPA2 policy. The other
 * submits through WifiDialogActivity, where an invalid BSSID is stopped with a toast and an empty
 * one lets the network be saved as WPA2.
 */
package io.github.prireno.maihoku.features.wifi

import android.app.Activity
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.EditText
import com.android.settings.wifi.WifiConfigController2
import com.android.settings.wifi.WifiDialog2
import com.android.settings.wifi.WifiDialogActivity
import com.android.wifitrackerlib.WifiEntry
import io.github.prireno.maihoku.MaiHokuModule
import io.github.prireno.maihoku.ModuleHost
import io.github.prireno.maihoku.features.wifi.core.WifiConfigurationOverride
import io.github.prireno.maihoku.features.wifi.host.common.WifiConnectionState
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicyStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Saves a network with a password and one security type, as a user saved it before. */
internal fun WifiManager.addSavedNetwork(ssid: String, securityType: Int): Int = addNetwork(WifiConfiguration().apply {
    SSID = "\"$ssid\""
    preSharedKey = "\"password123\""
    // Sets exactly this one security type, so the network starts with a single type.
    setSecurityParams(securityType)
})

@RunWith(RobolectricTestRunner::class)
class WifiSettingsHookTest {
    private lateinit var activity: Activity

    @Before
    fun start() {
        // Runs before each test, so both start with the hooks loaded and an unused activity.
        ModuleHost.load(MaiHokuModule.SETTINGS)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Opens the host dialog's controller for [ssid] and fills the module's rows. */
    private fun dialog(ssid: String, bssid: String): WifiConfigController2 {
        val dialog = WifiDialog2(activity, WifiEntry(ssid), 0)
        dialog.view.findViewWithTag<EditText>("password").setText("password123")
        val controller = dialog.controller
        val controls = WifiConnectionState.get(controller)!!
        // Positions follow the enum ordinals, as on the MIUI screens.
        controls.security.setSelection(WifiSecurityMode.WPA2.ordinal)
        // Position 1 of the PMF row makes the saved flags show pmf true, as the first test checks.
        controls.pmf.setSelection(1)
        controls.bssid.setText(bssid)
        return controller
    }

    @Test
    fun editedWpa2ConfigurationIsSavedWithItsPolicy() {
        val config = dialog("home", "AA:BB:CC:DD:EE:0F").config!!
        // With WPA2 chosen, the built configuration has PSK alone.
        assertEquals(listOf(WifiConfiguration.SECURITY_TYPE_PSK), WifiSecurityPolicyStore.enabledSecurityTypes(config))
        assertEquals(true, WifiConfigurationOverride.savedFlags(config).single().pmf)
        // The BSSID was typed in upper case and comes back in lower case.
        assertEquals("aa:bb:cc:dd:ee:0f", config.BSSID)

        val wifi = activity.getSystemService(WifiManager::class.java)!!
        val id = wifi.addNetwork(config.apply {
            // The framework records the saving app as creator; the Robolectric WifiManager does not.
            WifiConfiguration::class.java.getDeclaredField("creatorUid").apply { isAccessible = true }.setInt(this, android.os.Process.myUid())
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Checked on the network read back from WifiManager, which the hook stores under its
        // profile key.
        assertEquals(WifiSecurityMode.WPA2, WifiSecurityPolicyStore.get(activity, wifi.configuredNetworks.single { it.networkId == id }))
    }

    @Test
    fun savedNetworkPinnedToWpa3IsSavedAsWpa2ThroughTheHostSubmit() {
        val wifi = activity.getSystemService(WifiManager::class.java)!!
        val id = wifi.addSavedNetwork("home", WifiConfiguration.SECURITY_TYPE_SAE)
        fun saved() = wifi.configuredNetworks.single { it.networkId == id }
        // Pinned before the dialog opens, so the dialog shows WPA3 as the current mode.
        WifiSecurityPolicyStore.putByKey(activity, WifiSecurityPolicyStore.keyForProfile(saved())!!, WifiSecurityMode.WPA3)

        val host = Robolectric.buildActivity(WifiDialogActivity::class.java).setup().get()
        // The entry wraps the stored configuration, so the dialog edits that saved network.
        val dialog = WifiDialog2(host, WifiEntry("home", saved()), 2)
        dialog.view.findViewWithTag<EditText>("password").setText("password123")
        val controls = WifiConnectionState.get(dialog.controller)!!
        assertEquals(WifiSecurityMode.WPA3.ordinal, controls.security.selectedItemPosition)
        controls.security.setSelection(WifiSecurityMode.WPA2.ordinal)
        // The submit guard stops an invalid BSSID before the host saves anything.
        controls.bssid.setText("01:bb:cc:dd:ee:0f")
        host.onSubmit(dialog)
        assertEquals("Check the advanced Wi-Fi fields", ShadowToast.getTextOfLatestToast())
        // After the refused submit the network still has its original SAE type.
        assertEquals(listOf(WifiConfiguration.SECURITY_TYPE_SAE), WifiSecurityPolicyStore.enabledSecurityTypes(saved()))

        // An empty BSSID passes the guard, so this submit goes through to the save.
        controls.bssid.setText("")
        host.onSubmit(dialog)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Choosing WPA2 turns the saved SAE network into PSK, and the store now holds WPA2 for it.
        assertEquals(listOf(WifiConfiguration.SECURITY_TYPE_PSK), WifiSecurityPolicyStore.enabledSecurityTypes(saved()))
        assertEquals(WifiSecurityMode.WPA2, WifiSecurityPolicyStore.get(activity, saved()))
    }
}
