package io.github.prireno.maihoku.features.mimessage.account

/** Signs activation requests with a device key (FID) where the device offers one. */
interface XiaomiActivationFidProvider {
    val canSign: Boolean
    fun signClient(payload: ByteArray): XiaomiClientFidSignature
    fun nativeNonce(): XiaomiFidNonce?
}
