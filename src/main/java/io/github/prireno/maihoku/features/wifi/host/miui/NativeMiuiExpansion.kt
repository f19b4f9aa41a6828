package io.github.prireno.maihoku.features.wifi.host.miui

/**
 * Reflection-backed handles to a MIUIX Folme state style: animate to a
 * height/alpha target, cancel the running animation, or snap to a target.
 */
data class NativeMiuiExpansion(
    val animate: (targetHeight: Int, targetAlpha: Boolean) -> Boolean,
    val cancel: () -> Unit,
    val snap: (targetHeight: Int, targetAlpha: Boolean) -> Boolean
)
