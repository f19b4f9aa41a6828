package io.github.prireno.maihoku.features.mimessage.account

import android.util.Base64
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encryption of the activation requests and responses with VKey1 (AES-GCM, a random 12-byte IV
 * before the ciphertext, all in Base64). Form fields whose names start with '_' travel in clear,
 * so the server can find the attempt; the others are encrypted, bound to the URL path and device.
 */
object XiaomiActivationCrypto {
    fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)

    /** SHA-1, URL-safe Base64, first 16 characters: the device id's hash. */
    fun hash16(value: String): String = XiaomiDeviceIdProvider.hash16(value)

    fun vkey1ToBase64(vkey1: String): String =
        Base64.encodeToString(vkey1.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Base64.NO_WRAP)

    fun encryptPostForm(url: String, form: Map<String, String>, vkey1: String, deviceIdHash: String): LinkedHashMap<String, String> {
        val key = Base64.decode(vkey1ToBase64(vkey1), Base64.NO_WRAP)
        val associated = "${URI(url).path}|$deviceIdHash".toByteArray()
        val result = LinkedHashMap<String, String>()
        form.forEach { (name, value) ->
            result[name] = if (name.startsWith("_")) value else seal(key, value.toByteArray(), associated)
        }
        result["_devId"] = deviceIdHash
        return result
    }

    fun decryptResponse(text: String, vkey1Base64: String): String = try {
        String(open(Base64.decode(vkey1Base64, Base64.NO_WRAP), text.trim(), null), Charsets.UTF_8)
    } catch (e: Exception) {
        throw XiaomiActivationException("INVALID_ENCRYPTED_RESPONSE", "Activation server response could not be decrypted", e)
    }

    fun seal(key: ByteArray, plain: ByteArray, associated: ByteArray?): String {
        val iv = ByteArray(12).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        associated?.let(cipher::updateAAD)
        return Base64.encodeToString(iv + cipher.doFinal(plain), Base64.NO_WRAP)
    }

    fun open(key: ByteArray, sealed: String, associated: ByteArray?): ByteArray {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, 0, 12))
        associated?.let(cipher::updateAAD)
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }
}

/** [bytes] random bytes as lowercase hex, so 8 gives 16 characters. */
internal fun randomHex(bytes: Int): String = ByteArray(bytes).also(SecureRandom()::nextBytes).toHex()

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
