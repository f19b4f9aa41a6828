package io.github.prireno.maihoku.features.mimessage.account

/**
 * The order of the account steps after verify: the SIM user is created and saved before its
 * Mixin credentials are fetched, so a failed exchange can be retried without a new user.
 */
object XiaomiSimActivationPipeline {
    fun createUserAndExchange(
        createOrUpdateUser: () -> XiaomiSimUserCredentials,
        persistSimUser: (XiaomiSimUserCredentials) -> Unit,
        getMixinCredentials: (XiaomiSimUserCredentials) -> XiaomiMixinServiceCredentials,
        persistMixinCredentials: (XiaomiMixinServiceCredentials) -> Unit,
    ): XiaomiMixinServiceCredentials {
        val simUser = createOrUpdateUser()
        persistSimUser(simUser)
        val credentials = getMixinCredentials(simUser)
        persistMixinCredentials(credentials)
        return credentials
    }
}
