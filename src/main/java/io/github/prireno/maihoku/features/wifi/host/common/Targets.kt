/*
 * Keeps one reflected Method with a list of ControllerConstructor entries.
 */
package io.github.prireno.maihoku.features.wifi.host.common

import java.lang.reflect.Method

internal data class Targets(
    val configMethod: Method,
    val constructors: List<ControllerConstructor>,
)
