/*
 * Groups a context, three spinners, a BSSID text field and an optional password field with the
 * starting security values.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import android.content.Context
import android.widget.EditText
import android.widget.Spinner

/**
 * Only ssidFromEntry and password can be null.
 */
internal data class Controls(
    val context: Context,
    val ssidFromEntry: String?,
    val security: Spinner,
    val pmf: Spinner,
    val bssid: EditText,
    val h2e: Spinner,
    val password: EditText?,
    val initialSecurity: Int,
    val initialSecurityTypes: List<Int>,
)
