/*
 * Drives the MIUI Settings Wi-Fi screens with the module's Settings hooks loaded and checks what
 * reaches the WifiManager. Each save builds a fresh activity and screen, lets the main looper add
 * the module's rows, fills them, then calls the screen's own save. A full BSSID gets through,
 * while a three-group one is refused and changes nothing. The first case adds a new network
 * through the add screen; the second edits a saved PSK network through the editor and also reads
 * the mode from the policy store.
 */
package io.github.prireno.maihoku.features.wifi

import android.app.Activity
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Looper
import android.widget.EditText
import com.android.settings.wifi.MiuiAddNetworkFragment
import com.android.settings.wifi.MiuiSavedNetworkEditor
import com.android.wifitrackerlib.WifiEntry
import io.github.prireno.maihoku.MaiHokuModule
import io.github.prireno.maihoku.ModuleHost
import io.github.prireno.maihoku.features.wifi.host.common.WifiConnectionState
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityMode
import io.github.prireno.maihoku.features.wifi.policy.WifiSecurityPolicyStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiuiWifiSettingsHookTest {
    @Test
    fun addNetworkScreenSavesTheEditOrRefusesAnInvalidOne() {
        ModuleHost.load(MaiHokuModule.SETTINGS)
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(WifiManager::class.java)!!
        // Each call makes its own activity and screen, so the refused save starts from an empty
        // form and cannot reuse the first one's fields.
        fun save(ssid: String, bssid: String) {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val screen = MiuiAddNetworkFragment(activity)
            screen.onActivityCreated(null)
            // The host shows the screen's view in its activity; the rows are added once it is.
            activity.setContentView(screen.view)
            // Runs the posted work so the rows exist; without it findViewWithTag gives null and
            // setText fails.
            shadowOf(Looper.getMainLooper()).idle()
            screen.view.findViewWithTag<EditText>("ssid").setText(ssid)
            screen.view.findViewWithTag<EditText>("password").setText("password123")
            WifiConnectionState.get(screen)!!.apply {
                // The spinner position is taken from the enum ordinal, so the mode order must
                // match the spinner's item order.
                security.setSelection(WifiSecurityMode.WPA3.ordinal)
                this.bssid.setText(bssid)
            }
            screen.onSave()
        }
        save("cafe", "aa:bb:cc:dd:ee:0f")
        // Only three groups is not a full BSSID, so this save must be refused and add no network.
        save("bad", "aa:bb:cc")
        // Two seconds of looper time lets any delayed save work finish before the networks are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // single() fails if the refused edit also added a network or the valid one added none.
        val saved = wifi.configuredNetworks.single()
        // WifiConfiguration keeps the SSID in quotes, so "cafe" is stored as "\"cafe\"".
        assertEquals("\"cafe\"", saved.SSID)
        assertEquals("aa:bb:cc:dd:ee:0f", saved.BSSID)
    }

    @Test
    fun savedNetworkEditorStoresTheModeOrRefusesAnInvalidBssid() {
        ModuleHost.load(MaiHokuModule.SETTINGS)
        val context = RuntimeEnvironment.getApplication()
        val wifi = context.getSystemService(WifiManager::class.java)!!
        // Stores a PSK-only network. saved() rereads it by id on each use, so every check sees the
        // stored state and not an old copy.
        val id = wifi.addSavedNetwork("cafe", WifiConfiguration.SECURITY_TYPE_PSK)
        fun saved() = wifi.configuredNetworks.single { it.networkId == id }
        fun edit(bssid: String) {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val editor = MiuiSavedNetworkEditor(activity, WifiEntry("cafe", saved()))
            editor.onActivityCreated(null)
            activity.setContentView(editor.view)
            shadowOf(Looper.getMainLooper()).idle()
            WifiConnectionState.get(editor)!!.apply {
                security.setSelection(WifiSecurityMode.WPA3.ordinal)
                this.bssid.setText(bssid)
            }
            editor.onSave(false)
            // Idling inside edit means the toast and the store are already settled when the
            // asserts run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        }
        edit("aa:bb:cc")
        assertEquals("Check the advanced Wi-Fi fields", ShadowToast.getTextOfLatestToast())
        // The refused edit leaves the network with the single PSK type it was saved with, even
        // though WPA3 was selected.
        assertEquals(listOf(WifiConfiguration.SECURITY_TYPE_PSK), WifiSecurityPolicyStore.enabledSecurityTypes(saved()))
        edit("aa:bb:cc:dd:ee:0f")
        // With a valid BSSID the WPA3 choice reaches the policy store and the BSSID reaches the
        // saved network.
        assertEquals(WifiSecurityMode.WPA3, WifiSecurityPolicyStore.get(context, saved()))
        assertEquals("aa:bb:cc:dd:ee:0f", saved().BSSID)
    }
}
