package io.github.prireno.maihoku.features.mimessage.host.aosp

import android.content.ContentValues
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.hook.HookRuntime
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.concurrent.Executors

/**
 * AOSP Messaging's own receive path for one SMS: ReceiveSmsMessageAction(ContentValues), whose
 * executeAction writes the telephony row and the conversation. It runs on its own thread and
 * reports the outcome through the two callbacks.
 */
class AospMessagingReceiveActionAdapter private constructor(
    private val constructor: Constructor<*>,
    private val executeAction: Method,
) {
    fun start(values: ContentValues, onSucceeded: () -> Unit, onFailed: () -> Unit) {
        val action = constructor.newInstance(values)
        EXECUTOR.execute {
            runCatching { executeAction.invoke(action) }
                .onSuccess { onSucceeded() }
                .onFailure {
                    MaiHokuLog.e(TAG, "AOSP ReceiveSmsMessageAction failed", it)
                    onFailed()
                }
        }
    }

    companion object {
        private const val TAG = "AospMsg"
        private const val RECEIVE_ACTION_CLASS = "com.android.messaging.datamodel.action.ReceiveSmsMessageAction"
        private val EXECUTOR = Executors.newSingleThreadExecutor { Thread(it, "MaiHoku-AOSP-Receive").apply { isDaemon = true } }

        /** Null, after a log, when the host lacks the action or its members. */
        fun resolve(runtime: HookRuntime): AospMessagingReceiveActionAdapter? = runCatching {
            val action = runtime.classLoader.loadClass(RECEIVE_ACTION_CLASS)
            AospMessagingReceiveActionAdapter(
                action.getDeclaredConstructor(ContentValues::class.java).apply { isAccessible = true },
                action.getDeclaredMethod("executeAction").apply { isAccessible = true },
            )
        }.onFailure { MaiHokuLog.e(TAG, "Could not resolve AOSP ReceiveSmsMessageAction", it) }.getOrNull()
    }
}
