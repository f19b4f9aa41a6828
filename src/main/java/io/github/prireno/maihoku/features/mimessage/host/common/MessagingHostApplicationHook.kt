package io.github.prireno.maihoku.features.mimessage.host.common

import android.app.Application
import android.app.Instrumentation
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingReceiveActionAdapter
import io.github.prireno.maihoku.features.mimessage.host.aosp.AospMessagingSendAdapter
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesSendAdapter
import io.github.prireno.maihoku.features.mimessage.host.google.GoogleMessagesSmsDeliverAdapter
import io.github.prireno.maihoku.hook.HookRuntime

/**
 * Registers the host's inbox bridge once the host's Application exists: after
 * Instrumentation.callApplicationOnCreate, with the adapters that resolved in that host.
 */
object MessagingHostApplicationHook {
    private const val TAG = "MessagingHost"

    fun install(
        runtime: HookRuntime,
        hostId: String,
        modulePackageName: String,
        inboundAdapter: Any?,
        sendAdapter: MessagingHostSendAdapter?,
    ) {
        val onCreate = Instrumentation::class.java.getDeclaredMethod("callApplicationOnCreate", Application::class.java)
        runtime.hooks.method(onCreate, "$hostId.application-bridge") {
            after {
                val application = arg<Application>(0)
                runCatching {
                    MessagingHostBridge.install(
                        context = application,
                        modulePackageName = modulePackageName,
                        aospReceiveAdapter = inboundAdapter as? AospMessagingReceiveActionAdapter,
                        googleMessagesSmsDeliverAdapter = inboundAdapter as? GoogleMessagesSmsDeliverAdapter,
                        aospSendAdapter = sendAdapter as? AospMessagingSendAdapter,
                        googleMessagesSendAdapter = sendAdapter as? GoogleMessagesSendAdapter,
                    )
                }.onFailure { MaiHokuLog.e(TAG, "Could not register the $hostId inbox bridge", it) }
            }
        }
    }
}
