/*
 * Pairs a row ViewGroup with an EditText input so both travel together.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.view.ViewGroup
import android.widget.EditText

internal data class HostEditRow(
    val row: ViewGroup,
    val input: EditText,
)
