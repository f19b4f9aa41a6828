/*
 * Lists the lifecycle states a Xiaomi push connection can be in.
 */
package io.github.prireno.maihoku.features.mimessage.transport

enum class XiaomiPushState {
    DISCONNECTED,
    CONNECTING,
    AUTHENTICATING,
    BINDING,
    BOUND,
    RECONNECTING,
    FAILED,
    CLOSED
}
