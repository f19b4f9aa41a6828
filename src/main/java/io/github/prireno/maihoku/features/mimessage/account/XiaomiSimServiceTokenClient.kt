package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context
import android.util.Base64
import io.github.prireno.maihoku.features.mimessage.core.MiMessageConfig
import org.json.JSONObject
import java.net.URL
import java.util.Locale

/**
 * Signs the activated SIM user in to Passport for one service and returns its Mixin credentials:
 * a login with the SIM user's passToken gives a login state, and its auto-login URL, signed with
 * the login nonce and security, gives the credentials. A captcha answer, when the user solved
 * one, rides on the login request.
 */
class XiaomiSimServiceTokenClient(
    context: Context,
    simUserId: String,
    passToken: String,
    deviceIdHash: String,
    serviceId: String,
    oaid: String?,
    stsDeviceIdHash: String?,
    userSpaceId: String?,
    private val fidProvider: XiaomiActivationFidProvider? = null,
    private val passportTrace: (XiaomiPassportTraceEvent) -> Unit = {},
    private val transport: XiaomiPassportHttpTransport = XiaomiUrlConnectionPassportTransport(),
) {
    private val parameters = XiaomiSimServiceTokenParameters(
        simUserId = simUserId,
        simPassToken = passToken,
        serviceId = serviceId,
        activationDeviceIdHash = deviceIdHash,
        stsDeviceIdHash = stsDeviceIdHash,
        oaid = oaid,
        userSpaceId = userSpaceId,
        locale = context.resources.configuration.locales[0]?.toString() ?: Locale.US.toString(),
        userAgent = "MaiHoku-Passport/1 (Android)",
    )

    fun getSimAuthToken(
        verificationResult: XiaomiPassportVerificationResult? = null,
        responseSetCookies: List<String> = emptyList(),
    ): XiaomiMixinServiceCredentials {
        val state = login(verificationResult, responseSetCookies)
        val sign = Base64.encodeToString(
            XiaomiActivationCrypto.sha1("nonce=${state.nonce}&${state.security}".toByteArray()),
            Base64.NO_WRAP or Base64.URL_SAFE,
        )
        val response = send("autoLogin", "GET", state.autoLoginUrl + "&clientSign=$sign", emptyMap(), mapOf("userId" to state.encryptedUserId))
        val json = payload(response)
        if (response.status != 200 || json?.optInt("code", -1) != 0) {
            throw XiaomiActivationException("PASSPORT_SERVICE_TOKEN_FAILED", "Passport auto-login returned HTTP ${response.status}")
        }
        val credentials = XiaomiMixinServiceCredentials(
            mid = json.optString("mid"),
            userToken = json.optString("token"),
            userSecurity = json.optString("security"),
            userCid = json.optString("cid"),
        )
        if (credentials.mid.isBlank() || credentials.userToken.isBlank() || credentials.userSecurity.isBlank()) {
            throw XiaomiActivationException("PASSPORT_SERVICE_TOKEN_FAILED", "Passport auto-login omitted the Mixin credentials")
        }
        return credentials
    }

    private fun login(verification: XiaomiPassportVerificationResult?, setCookies: List<String>): XiaomiPassportLoginState {
        val form = linkedMapOf("sid" to parameters.serviceId, "_json" to "true", "_locale" to parameters.locale)
        verification?.vToken?.let { form["vToken"] = it }
        verification?.captchaCode?.let { form["captCode"] = it }
        verification?.captchaIck?.let { form["ick"] = it }
        val cookies = linkedMapOf(
            "userId" to parameters.simUserId,
            "passToken" to parameters.simPassToken,
            "deviceId" to (parameters.stsDeviceIdHash ?: parameters.activationDeviceIdHash),
        )
        parameters.oaid?.let { cookies["oaid"] = it }
        parameters.userSpaceId?.let { cookies["userSpaceId"] = it }
        setCookies.forEach { header ->
            val pair = header.substringBefore(';').split('=', limit = 2)
            if (pair.size == 2) cookies[pair[0].trim()] = pair[1].trim()
        }
        val response = send("login", "POST", "https://${MiMessageConfig.accountHost}/pass/serviceLoginAuth2", form, cookies)
        val json = payload(response)
            ?: throw XiaomiActivationException("PASSPORT_INVALID_RESPONSE", "Passport login returned HTTP ${response.status} without JSON")
        when (val code = json.optInt("code", -1)) {
            0 -> Unit
            CAPTCHA_REQUIRED -> throw XiaomiPassportCaptchaRequiredException(
                XiaomiPassportCaptchaChallenge(
                    businessCode = code,
                    type = json.optString("captchaType", "image"),
                    captchaUrl = json.optString("captchaUrl").takeIf(String::isNotBlank),
                    responseSetCookies = response.setCookieHeaders(),
                    userAgent = parameters.userAgent,
                ),
            )
            else -> throw XiaomiActivationException("PASSPORT_LOGIN_REJECTED", "Passport login code=$code")
        }
        val state = XiaomiPassportLoginState(
            security = json.optString("ssecurity"),
            psecurity = json.optString("psecurity").takeIf(String::isNotBlank),
            nonce = json.optLong("nonce"),
            encryptedUserId = json.optString("userId"),
            autoLoginUrl = json.optString("location"),
        )
        if (state.security.isBlank() || state.nonce <= 0L || state.autoLoginUrl.isBlank()) {
            throw XiaomiActivationException("PASSPORT_INVALID_RESPONSE", "Passport login omitted its login state")
        }
        return state
    }

    private fun send(stage: String, method: String, url: String, form: Map<String, String>, cookies: Map<String, String>): XiaomiPassportHttpResponse {
        val target = runCatching { URL(url) }.getOrNull()
        return try {
            transport.execute(XiaomiPassportHttpRequest(url, method, form, cookies, parameters.userAgent)).also {
                passportTrace(
                    XiaomiPassportTraceEvent(
                        stage = stage, phase = "response", method = method, host = target?.host, path = target?.path,
                        httpStatus = it.status, businessCode = it.businessCode(), responseFields = it.jsonFieldNames(),
                        cookieNames = it.cookieNames(), responseLength = it.body.length,
                    ),
                )
            }
        } catch (failure: Exception) {
            val kind = (failure as? XiaomiActivationException)?.kind ?: failure.javaClass.simpleName
            passportTrace(XiaomiPassportTraceEvent(stage, "failure", method, target?.host, target?.path, failureKind = kind))
            throw failure
        }
    }

    private fun payload(response: XiaomiPassportHttpResponse): JSONObject? =
        runCatching { JSONObject(response.body.removePrefix("&&&START&&&")) }.getOrNull()

    private companion object {
        const val CAPTCHA_REQUIRED = 87001
    }
}
