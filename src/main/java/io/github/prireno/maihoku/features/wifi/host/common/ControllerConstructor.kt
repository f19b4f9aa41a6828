/*
 * Bundles a reflected constructor with three integers tied to its argument roles.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import java.lang.reflect.Constructor

internal data class ControllerConstructor(
    val constructor: Constructor<*>,
    val viewArg: Int,
    val entryArg: Int,
    val modeArg: Int,
)
