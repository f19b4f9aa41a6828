/*
 * Pairs a row ViewGroup with a Spinner so both travel together.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.view.ViewGroup
import android.widget.Spinner

internal data class HostSpinnerRow(
    val row: ViewGroup,
    val spinner: Spinner,
)
