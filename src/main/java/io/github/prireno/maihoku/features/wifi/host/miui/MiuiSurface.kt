package io.github.prireno.maihoku.features.wifi.host.miui

/**
 * Three MIUI host surfaces; each constant's ordinal follows this declaration order.
 */
internal enum class MiuiSurface {
    MANUAL_ADD,
    WIFI_DIALOG,
    SAVED_EDIT,
}
