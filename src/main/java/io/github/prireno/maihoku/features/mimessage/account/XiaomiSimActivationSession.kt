/*
 * Wraps one SIM activation attempt. Construction first checks that the Mixin sim_id carries a "1,"
 * or "2," prefix and that the resolved device identity matches the attempt. The client checks,
 * phone verification and user creation are passed to an activation client built from the attempt.
 * getSimAuthToken exchanges SIM user credentials for Mixin service credentials; when a captcha is
 * demanded it saves and opens a challenge before rethrowing. Saved data goes through
 * MiMessageCredentialStore under the attempt's slot, and a false result from the store becomes an
 * IllegalStateException.
 */
package io.github.prireno.maihoku.features.mimessage.account

import android.content.Context

class XiaomiSimActivationSession(
    context: Context,
    val attempt: SimActivationAttempt,
    private val deviceIdentifiers: XiaomiDeviceIdentifiers,
    private val mixinSimId: String,
    private val fidProvider: XiaomiActivationFidProvider? = null,
    private val passportTrace: (XiaomiPassportTraceEvent) -> Unit = {},
) {
    // The caller's context is kept as given for opening the challenge screen, while storage and
    // token clients use the application context.
    private val challengeUiContext = context
    private val appContext = context.applicationContext

    // Initializers run in declaration order, so this validation fails before activationClient is
    // constructed.
    init {
        // Only the prefix is checked: XiaomiSimIdentityAlgorithm yields "2,<IMSI>" for GSM and
        // "1,<ICCID>" for CDMA.
        require(mixinSimId.startsWith("1,") || mixinSimId.startsWith("2,")) {
            "Mixin sim_id must be derived from the selected physical SIM"
        }
        require(deviceIdentifiers.deviceIdHash == attempt.deviceIdHash) {
            "Activation attempt deviceId does not match the resolved Xiaomi device identity"
        }
    }

    // The client gets attempt.deviceIdHash, which the init check has already tied to
    // deviceIdentifiers.deviceIdHash.
    private val activationClient = XiaomiSimActivationClient(
        factory = XiaomiActivationRequestFactory(
            attempt = attempt,
            fidProvider = fidProvider,
        ),
        deviceIdHash = attempt.deviceIdHash,
    )

    fun checkClient(): XiaomiCheckClientResult = activationClient.checkClient()

    fun verify(
        vkeys: XiaomiVKeyPair,
        retryVKeyNotFound: Boolean = true,
    ): XiaomiVerifiedPhone = activationClient.verify(vkeys, retryVKeyNotFound)

    fun createOrUpdateUser(
        vkeys: XiaomiVKeyPair,
        verifiedPhone: XiaomiVerifiedPhone,
    ): XiaomiSimUserCredentials = activationClient.createOrUpdateUser(vkeys, verifiedPhone)

    fun getSimAuthToken(
        simUser: XiaomiSimUserCredentials,
        stsDeviceIdHash: String? = null,
        userSpaceId: String? = null,
        verificationResult: XiaomiPassportVerificationResult? = null,
        responseSetCookies: List<String> = emptyList(),
    ): XiaomiMixinServiceCredentials {
        // A null STS hash falls back to the account SDK provider. The same resolved value goes to
        // the token client and is stored with any captcha challenge.
        val resolvedDeviceIdHash = stsDeviceIdHash ?: XiaomiAccountSdkDeviceIdProvider.resolve(appContext)
        // Two device hashes travel separately: the activation hash from the attempt, and the STS
        // hash resolved above. The service id is fixed to "mixin".
        val serviceTokenClient = XiaomiSimServiceTokenClient(
            context = appContext,
            simUserId = simUser.userId,
            passToken = simUser.passToken,
            deviceIdHash = attempt.deviceIdHash,
            serviceId = "mixin",
            oaid = deviceIdentifiers.oaid,
            stsDeviceIdHash = resolvedDeviceIdHash,
            userSpaceId = userSpaceId,
            fidProvider = fidProvider,
            passportTrace = passportTrace,
        )
        // Only the captcha exception is caught here; any other failure propagates unchanged.
        return try {
            serviceTokenClient.getSimAuthToken(
                verificationResult = verificationResult,
                responseSetCookies = responseSetCookies,
            )
        } catch (exception: XiaomiPassportCaptchaRequiredException) {
            XiaomiPassportChallengeCoordinator.saveAndOpen(
                context = challengeUiContext,
                slot = attempt.slotIndex,
                simIdHash = attempt.simIdHash,
                activationDeviceIdHash = attempt.deviceIdHash,
                challenge = exception.challenge,
                oaid = deviceIdentifiers.oaid,
                stsDeviceIdHash = resolvedDeviceIdHash,
                userSpaceId = userSpaceId,
            )
            // The exception is rethrown after the challenge is saved, so callers still see this
            // exchange as failed.
            throw exception
        }
    }

    // The four steps are passed as lambdas to XiaomiSimActivationPipeline, and each before-persist
    // hook runs just before its matching save. This token exchange sends no verification result or
    // cookies, unlike retryMixinCredentials.
    fun createUserAndGetMixinCredentials(
        vkeys: XiaomiVKeyPair,
        verifiedPhone: XiaomiVerifiedPhone,
        stsDeviceIdHash: String? = null,
        userSpaceId: String? = null,
        beforePersistSimUser: () -> Unit = {},
        beforePersistMixin: () -> Unit = {},
    ): XiaomiMixinServiceCredentials = XiaomiSimActivationPipeline.createUserAndExchange(
        createOrUpdateUser = { createOrUpdateUser(vkeys, verifiedPhone) },
        persistSimUser = { simUser ->
            beforePersistSimUser()
            saveSimUser(
                simIdHash = attempt.simIdHash,
                verifiedPhone = verifiedPhone,
                simUser = simUser,
            )
        },
        getMixinCredentials = { simUser ->
            getSimAuthToken(simUser, stsDeviceIdHash, userSpaceId)
        },
        persistMixinCredentials = { credentials ->
            beforePersistMixin()
            saveMixinCredentials(
                credentials = credentials,
                resource = MiMessageCredentialStore.getOrCreateResource(
                    context = appContext,
                    slotIndex = attempt.slotIndex,
                ),
            )
        },
    )

    // Starts again from the SIM user stored for this slot and simIdHash. If none is stored, it
    // throws SIM_ACTIVATION_CREDENTIALS_MISSING without contacting the server.
    fun retryMixinCredentials(
        stsDeviceIdHash: String? = null,
        userSpaceId: String? = null,
        verificationResult: XiaomiPassportVerificationResult? = null,
        responseSetCookies: List<String> = emptyList(),
    ): XiaomiMixinServiceCredentials {
        val simUser = MiMessageCredentialStore.loadSimUser(
            context = appContext,
            slotIndex = attempt.slotIndex,
            simIdHash = attempt.simIdHash,
        ) ?: throw XiaomiActivationException(
            code = "SIM_ACTIVATION_CREDENTIALS_MISSING",
            message = "No matching activation userId/passToken exists for this SIM; complete SIM activation first",
        )
        return exchangeAndPersistMixinCredentials(
            simUser = simUser,
            stsDeviceIdHash = stsDeviceIdHash,
            userSpaceId = userSpaceId,
            verificationResult = verificationResult,
            responseSetCookies = responseSetCookies,
        )
    }

    // The save runs only if the exchange returns, so a captcha or other failure leaves the stored
    // Mixin credentials untouched.
    private fun exchangeAndPersistMixinCredentials(
        simUser: XiaomiSimUserCredentials,
        stsDeviceIdHash: String?,
        userSpaceId: String?,
        verificationResult: XiaomiPassportVerificationResult? = null,
        responseSetCookies: List<String> = emptyList(),
    ): XiaomiMixinServiceCredentials {
        val credentials = getSimAuthToken(
            simUser = simUser,
            stsDeviceIdHash = stsDeviceIdHash,
            userSpaceId = userSpaceId,
            verificationResult = verificationResult,
            responseSetCookies = responseSetCookies,
        )
        saveMixinCredentials(
            credentials = credentials,
            resource = MiMessageCredentialStore.getOrCreateResource(
                context = appContext,
                slotIndex = attempt.slotIndex,
            ),
        )
        return credentials
    }

    // The phone comes from the caller, but sim_id and device hash always come from this session. A
    // simIdHash from another attempt fails the require with IllegalArgumentException.
    fun saveSimUser(
        simIdHash: String,
        verifiedPhone: XiaomiVerifiedPhone,
        simUser: XiaomiSimUserCredentials,
    ) {
        require(simIdHash == attempt.simIdHash) {
            "Persisted SIM ID must match the activation attempt"
        }
        val persisted = MiMessageCredentialStore.saveSimActivation(
            context = appContext,
            slotIndex = attempt.slotIndex,
            simIdHash = simIdHash,
            deviceIdHash = attempt.deviceIdHash,
            cellPhone = verifiedPhone.phone,
            simId = mixinSimId,
            simUser = simUser,
        )
        check(persisted) {
            "Could not save SIM activation credentials in MaiHoku private storage"
        }
    }

    fun saveMixinCredentials(
        credentials: XiaomiMixinServiceCredentials,
        resource: String,
    ) {
        // A blank resource fails with IllegalStateException from check, not
        // IllegalArgumentException from require.
        check(resource.isNotBlank()) {
            "A non-empty local Mixin resource is required"
        }
        val persisted = MiMessageCredentialStore.saveMixinCredentials(
            context = appContext,
            slotIndex = attempt.slotIndex,
            credentials = credentials,
            resource = resource,
        )
        check(persisted) {
            "Could not save Mixin service credentials in MaiHoku private storage"
        }
    }
}
