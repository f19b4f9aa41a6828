/*
 * Keeps one Xiaomi passport captcha challenge session per SIM slot (0 or 1) as versioned JSON in
 * MiMessageCredentialStore, under a key for each slot. save checks and encodes a session, and load
 * reads and decodes it. load returns null when nothing is stored or the entry fails to parse.
 * saveVerificationResult loads the stored session, changes it and saves it again, so it needs a
 * session already saved for that slot. clear overwrites the slot with an empty value.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object XiaomiPassportChallengeStore {

    /**
     * Bad slot or hash inputs throw IllegalArgumentException instead of returning false. The
     * Boolean is whatever MiMessageCredentialStore.put reports.
     */
    fun save(context: Context, session: XiaomiPassportChallengeSession): Boolean {
        require(session.slotIndex in 0..1)
        // The hash must be exactly 16 letters, digits, underscores or hyphens. The activation hash
        // below is checked only for length.
        require(session.simIdHash.matches(Regex("[A-Za-z0-9_-]{16}")))
        require(session.activationDeviceIdHash.length == 16)

        return MiMessageCredentialStore.put(
            context = context,
            key = key(session.slotIndex),
            value = encode(session),
        )
    }

    fun load(context: Context, slot: Int): XiaomiPassportChallengeSession? {
        require(slot in 0..1)
        val raw = MiMessageCredentialStore.get(
            context = context,
            key = key(slot),
        ) ?: return null
        // Any parse or decode failure is swallowed, including a wrong version or a missing
        // required field. A corrupt or outdated entry therefore reads as no session.
        return runCatching {
            decode(
                JSONObject(raw),
            )
        }.getOrNull()
    }

    fun saveVerificationResult(
        context: Context,
        slot: Int,
        result: XiaomiPassportVerificationResult,
    ): Boolean {
        // Returns false without writing when the slot has no decodable session. Otherwise it
        // replaces only the verification result.
        val session = load(context, slot) ?: return false
        return save(
            context = context,
            session = session.copy(
                verificationResult = result,
            ),
        )
    }

    /**
     * Writes an empty value instead of deleting the key. That value cannot parse as JSON, so load
     * returns null for the slot.
     */
    fun clear(context: Context, slot: Int): Boolean {
        require(slot in 0..1)
        return MiMessageCredentialStore.put(
            context = context,
            key = key(slot),
            value = "",
        )
    }

    private fun key(slot: Int) = "passport_challenge_slot_$slot"

    private fun encode(session: XiaomiPassportChallengeSession): String {
        val challenge = session.challenge
        val cookies = JSONArray()
        challenge.responseSetCookies.forEach(cookies::put)

        val root = JSONObject()
            .put("version", 1)
            .put("slot", session.slotIndex)
            .put("simIdHash", session.simIdHash)
            .put("activationDeviceIdHash", session.activationDeviceIdHash)
            .put("businessCode", challenge.businessCode)
            .put("type", challenge.type)
            .put("captchaUrl", challenge.captchaUrl ?: JSONObject.NULL)
            .put("setCookies", cookies)
            .put("userAgent", challenge.userAgent)
            .put("createdAtMillis", challenge.createdAtMillis)
            .put(
                "verificationPageUrl",
                session.verificationPageUrl ?: JSONObject.NULL,
            )
            .put("oaid", session.oaid ?: JSONObject.NULL)
            .put("stsDeviceIdHash", session.stsDeviceIdHash ?: JSONObject.NULL)
            .put("userSpaceId", session.userSpaceId ?: JSONObject.NULL)

        // When there is no result, the field is left out entirely, and decode then yields a null
        // verificationResult.
        session.verificationResult?.let { result ->
            root.put(
                "verificationResult",
                JSONObject()
                    .put("vToken", result.vToken ?: JSONObject.NULL)
                    .put("captchaCode", result.captchaCode ?: JSONObject.NULL)
                    .put("captchaIck", result.captchaIck ?: JSONObject.NULL),
            )
        }
        return root.toString()
    }

    private fun decode(root: JSONObject): XiaomiPassportChallengeSession {
        // A missing version reads as 0 and fails here, as does any version other than 1.
        require(root.optInt("version") == 1)
        val cookies = root.optJSONArray("setCookies") ?: JSONArray()
        val challenge = XiaomiPassportCaptchaChallenge(
            businessCode = root.getInt("businessCode"),
            type = root.getString("type"),
            captchaUrl = root.optString("captchaUrl").takeIf { it.isNotBlank() && it != "null" },
            responseSetCookies = buildList {
                for (index in 0 until cookies.length()) {
                    // Blank entries are dropped, so cookie order is kept but the count may shrink.
                    cookies.optString(index).takeIf(String::isNotBlank)?.let(::add)
                }
            },
            userAgent = root.optString("userAgent"),
            createdAtMillis = root.optLong("createdAtMillis", System.currentTimeMillis()),
        )
        val verification = root.optJSONObject("verificationResult")?.let { result ->
            val vToken = result.optString("vToken").takeIf { it.isNotBlank() && it != "null" }
            val captchaCode = result.optString("captchaCode").takeIf { it.isNotBlank() && it != "null" }
            val captchaIck = result.optString("captchaIck").takeIf { it.isNotBlank() && it != "null" }
            // Usable only with a vToken or with both captcha code and ick.
            if (vToken == null && (captchaCode == null || captchaIck == null)) {
                // A partial result is discarded whole. For example, a captcha code with no ick and
                // no vToken gives null.
                null
            } else {
                XiaomiPassportVerificationResult(
                    vToken = vToken,
                    captchaCode = captchaCode,
                    captchaIck = captchaIck,
                )
            }
        }
        // A missing slot or hash throws, so load returns null. Decoding does not repeat the format
        // checks that save makes.
        return XiaomiPassportChallengeSession(
            slotIndex = root.getInt("slot"),
            simIdHash = root.getString("simIdHash"),
            activationDeviceIdHash = root.getString("activationDeviceIdHash"),
            challenge = challenge,
            verificationResult = verification,
            verificationPageUrl = root.optString("verificationPageUrl")
                .takeIf { it.isNotBlank() && it != "null" },
            oaid = root.optString("oaid").takeIf { it.isNotBlank() && it != "null" },
            stsDeviceIdHash = root.optString("stsDeviceIdHash")
                .takeIf { it.isNotBlank() && it != "null" },
            userSpaceId = root.optString("userSpaceId")
                .takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
