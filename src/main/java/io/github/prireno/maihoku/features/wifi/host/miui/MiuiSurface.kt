package io.github.prireno.maihoku.features.wifi.host.miui

/**
 * The MIUI host surfaces that get the Wi-Fi security rows: the add-network screen, the
 * connection dialog and the saved-network editor.
 */
internal enum class MiuiSurface {
    MANUAL_ADD,
    WIFI_DIALOG,
    SAVED_EDIT,
}
