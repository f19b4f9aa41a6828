/*
 * Carries a platform WifiConfiguration together with its SSID text and a save expectation as one
 * value.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.net.wifi.WifiConfiguration
import io.github.prireno.maihoku.features.wifi.policy.WifiSaveExpectation

internal data class EditedConfig(
    val config: WifiConfiguration,
    val ssid: String,
    val expectation: WifiSaveExpectation,
)
