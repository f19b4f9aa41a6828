/*
 * Builds the three activation HTTP requests for one SIM attempt. checkClient sends a JSON
 * description of the device, optionally signed through the FID provider. verify and
 * createOrUpdateUser start from the attempt's common parameters, add vkey2 fields and carry vkey1
 * beside the form. Going by its require, createOrUpdateUser expects a phone number taken from a
 * successful verify response.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Base64

import java.nio.ByteBuffer
import java.security.SecureRandom

import org.json.JSONObject

class XiaomiActivationRequestFactory(
    private val attempt: SimActivationAttempt,
    private val fidProvider: XiaomiActivationFidProvider? = null,
) {
    fun checkClient(): XiaomiActivationHttpRequest {
        val devInfo = buildDevInfo()
        val client = JSONObject()
            .put("devInfo", devInfo)
        // Signing is optional. With no provider, a provider that cannot sign, or an exception from
        // signClient, the request goes out without fid and sign. The signature covers the
        // serialized devInfo text.
        fidProvider?.takeIf(XiaomiActivationFidProvider::canSign)?.let { provider ->
            runCatching { provider.signClient(devInfo.toString().toByteArray()) }
                .getOrNull()
                ?.let { proof ->
                    if (proof.fid.isNotBlank()) client.put("fid", proof.fid)
                    // Each field is added only when it is non-empty. The signature is sent as
                    // standard Base64 with no line breaks.
                    if (proof.signature.isNotEmpty()) client.put("sign", Base64.encodeToString(proof.signature, Base64.NO_WRAP))
                }
        }
        return XiaomiActivationHttpRequest(
            url = activationUrl("/pass/activation/checkClient"),
            form = linkedMapOf("client" to client.toString()),
        )
    }

    fun verify(vkeys: XiaomiVKeyPair): XiaomiActivationHttpRequest {
        val form = attempt.commonParams()
        // vkey2 is sent twice, under vkey2 and under _vkey2.
        form["vkey2"] = vkeys.vkey2
        form["_vkey2"] = vkeys.vkey2
        // MCC/MNC and the gateway number are sent only as hash16 digests. _ucc is left out when
        // there is no non-blank gateway.
        form["_mnc"] = XiaomiActivationCrypto.hash16(attempt.mccMnc)
        attempt.gatewayNumber?.takeIf(String::isNotBlank)?.let {
            form["_ucc"] = XiaomiActivationCrypto.hash16(it)
        }
        // The nonce pair is added only when a provider exists, the call does not throw, and both
        // values are non-blank.
        runCatching { fidProvider?.nativeNonce() }
            .getOrNull()
            ?.takeIf { it.nonce.isNotBlank() && it.signature.isNotBlank() }
            ?.let {
                form["fidNonce"] = it.nonce
                form["fidNonceSign"] = it.signature
            }
        return XiaomiActivationHttpRequest(
            url = activationUrl("/pass/activation/safe/verify"),
            form = form,
            vkey1 = vkeys.vkey1,
        )
    }

    fun createOrUpdateUser(vkeys: XiaomiVKeyPair, phone: String): XiaomiActivationHttpRequest {
        require(phone.isNotBlank()) { "The phone must come from a successful verify response" }
        val form = attempt.commonParams()
        form["userType"] = "MXPH"
        form["vkey2"] = vkeys.vkey2
        form["phone"] = phone
        form["_vkey2"] = vkeys.vkey2
        return XiaomiActivationHttpRequest(
            url = activationUrl("/pass/activation/safe/createOrUpdateUser"),
            form = form,
            vkey1 = vkeys.vkey1,
        )
    }

    // All activation endpoints use HTTPS.
    private fun activationUrl(path: String): String {
        // activationHost is inserted as given, so it must be a bare host with no scheme or
        // trailing slash.
        return "https://${attempt.activationHost}$path"
    }

    private fun buildDevInfo(): JSONObject {
        // All sizes come from the file system that holds Environment.getRootDirectory().
        val stat = StatFs(Environment.getRootDirectory().path)
        val blockSize = stat.blockSizeLong
        val blockCount = stat.blockCountLong
        val freeCount = stat.freeBlocksLong
        return JSONObject()
            .put("blockSize", blockSize)
            .put("blockCount", blockCount)
            .put("availCount", stat.availableBlocksLong)
            .put("freeCount", freeCount)
            .put("sysSize", (blockCount - freeCount) * blockSize / 1024L)
            .put("fingerprint", Build.FINGERPRINT)
            .put("device", Build.DEVICE)
            .put("incremental", Build.VERSION.INCREMENTAL)
            .put("lockstate", systemProperty("ro.secureboot.lockstate"))
            .put("nonce", clientNonce())
    }

    private fun clientNonce(): String {
        // Twelve bytes: a random Long, then the current minute since the epoch as an Int, both
        // big-endian. This encodes to 16 URL-safe Base64 characters with no padding.
        val buffer = ByteBuffer.allocate(Long.SIZE_BYTES + Int.SIZE_BYTES)
            .putLong(SecureRandom().nextLong())
            .putInt((System.currentTimeMillis() / 60_000L).toInt())
        return Base64.encodeToString(buffer.array(), Base64.URL_SAFE or Base64.NO_WRAP)
    }

    private fun systemProperty(name: String): String =
        runCatching {
            // SystemProperties is a hidden platform class, so it is reached through reflection.
            // Any failure, including a missing class or method, yields an empty string.
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java, String::class.java)
            method.invoke(null, name, "") as String
        }.getOrDefault("")
}
