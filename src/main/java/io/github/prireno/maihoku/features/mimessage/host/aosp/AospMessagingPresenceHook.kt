/*
 * Hooks the AOSP Messaging conversation screen by reflection, binding a Presence state to each
 * conversation and taking over the send button when Mi Message mode is chosen. install loads the
 * fragment and compose view classes and resolves four methods. It registers after-hooks that bind
 * state when participant data loads, rebind it on resume and pause it on pause. An around-hook on
 * sendMessageInternal reads the selected mode: SMS sends run natively, while Mi Message sends are
 * queued through MessagingHostOutgoingUi or blocked with a notice.
 */
package io.github.prireno.maihoku.features.mimessage.host.aosp

import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostOutgoingUi
import io.github.prireno.maihoku.hook.HookRuntime

import java.lang.reflect.Method

internal object AospMessagingPresenceHook {
    private const val TAG = "AospMsgPresence"
    private const val COMPOSE_MESSAGE_VIEW_CLASS =
        "com.android.messaging.ui.conversation.ComposeMessageView"
    private const val CONVERSATION_FRAGMENT_CLASS =
        "com.android.messaging.ui.conversation.ConversationFragment"
    private const val CONVERSATION_DATA_CLASS =
        "com.android.messaging.datamodel.data.ConversationData"

    /**
     * Every class and method is looked up before any hook is registered, so a missing one makes
     * install throw with nothing hooked.
     */
    @Throws(ClassNotFoundException::class, NoSuchMethodException::class)
    fun install(
        runtime: HookRuntime,
        modulePackageName: String,
        sendAdapter: AospMessagingSendAdapter?,
    ) {
        val fragmentClass = runtime.classLoader.loadClass(CONVERSATION_FRAGMENT_CLASS)
        val composeViewClass = runtime.classLoader.loadClass(COMPOSE_MESSAGE_VIEW_CLASS)
        val participantLoaded = fragmentClass.getDeclaredMethod(
            "onConversationParticipantDataLoaded",
            runtime.classLoader.loadClass(CONVERSATION_DATA_CLASS),
        ).apply {
            isAccessible = true
        }
        // singleOrNull gives null when no declared method matches or when more than one does, and
        // either case makes install fail through error.
        val onResume = fragmentClass.declaredMethods
            .singleOrNull { method -> method.isOnResume() }
            ?.apply { isAccessible = true }
            ?: error("AOSP ConversationFragment.onResume() was not found")
        // onPause is optional: when it is not found, install still succeeds and only the pause
        // hook is left out.
        val onPause = fragmentClass.declaredMethods
            .singleOrNull { method -> method.isOnPause() }
            ?.apply { isAccessible = true }
        // javaPrimitiveType selects the primitive boolean parameter, so the lookup matches
        // sendMessageInternal(boolean) and not a boxed Boolean overload.
        val sendMessage = composeViewClass.getDeclaredMethod(
            "sendMessageInternal",
            Boolean::class.javaPrimitiveType!!,
        ).apply { isAccessible = true }

        // This runs after the original callback, so the fragment has already handled the loaded
        // data. Failures are caught and logged by exception class name only, so they never reach
        // the host's callback.
        runtime.hooks.method(participantLoaded, "aosp-messaging.presence.participants-loaded") {
            after {
                val fragment = thisObject ?: return@after
                // Argument 0 is the loaded ConversationData. A null value skips binding.
                val conversationData = arg<Any?>(0) ?: return@after
                runCatching {
                    AospMessagingComposeUi.bindAospConversation(
                        fragment,
                        conversationData,
                        modulePackageName,
                    )
                }.onFailure { throwable ->
                    MaiHokuLog.w(
                        TAG,
                        "Could not bind AOSP conversation Presence state: ${throwable.javaClass.simpleName}",
                    )
                }
            }
        }
        // Rebinds the conversation the fragment currently shows, so Presence state is refreshed
        // each time the screen comes back to the foreground.
        runtime.hooks.method(onResume, "aosp-messaging.presence.refresh-on-resume") {
            after {
                val fragment = thisObject ?: return@after
                runCatching {
                    AospMessagingComposeUi.bindAospCurrentConversation(
                        fragment,
                        modulePackageName,
                    )
                }.onFailure { throwable ->
                    MaiHokuLog.w(
                        TAG,
                        "Could not refresh AOSP conversation Presence state: ${throwable.javaClass.simpleName}",
                    )
                }
            }
        }
        onPause?.let { method ->
            runtime.hooks.method(method, "aosp-messaging.presence.stop-refresh-on-pause") {
                after {
                    thisObject?.let(AospMessagingComposeUi::pauseAospConversation)
                }
            }
        }

        // In Mi Message mode the native SMS send is never allowed to run.
        runtime.hooks.around(sendMessage, "aosp-messaging.presence.guard-network-mode") {
            val composeMessageView = thisObject
            // The mode is read from the compose view on every send attempt, not cached at install
            // time.
            val isMiMessage = AospMessagingComposeUi.isMiMessageSelected(composeMessageView)
            MaiHokuLog.i(
                TAG,
                "AOSP send attempt observed mode=${if (isMiMessage) "MI_MESSAGE" else "SMS"}",
            )
            if (isMiMessage) {
                val request = AospMessagingComposeUi.captureAospSend(composeMessageView)
                // The adapter check comes first, so a missing adapter is reported even when the
                // request could not be captured either.
                when {
                    sendAdapter == null -> {
                        MaiHokuLog.e(
                            TAG,
                            "Blocked AOSP native SMS fallback: native Mi Message sender adapter is unavailable",
                        )
                        AospMessagingComposeUi.notifyMiMessageSendNotReady(composeMessageView)
                    }
                    request == null -> {
                        MaiHokuLog.w(
                            TAG,
                            "Blocked AOSP native SMS fallback: Mi Message requires one online recipient and a non-empty text",
                        )
                        AospMessagingComposeUi.notifyMiMessageSendError(
                            composeMessageView,
                            R.string.mx_send_single_recipient,
                        )
                    }
                    else -> {
                        // Queues the captured number, text, subscription and editor for the Mi
                        // Message path instead of letting the native send run.
                        MessagingHostOutgoingUi.enqueue(
                            context = request.context,
                            modulePackageName = modulePackageName,
                            phoneNumber = request.phoneNumber,
                            body = request.body,
                            subscriptionId = request.subscriptionId,
                            editor = request.editor,
                            adapter = sendAdapter,
                        )
                    }
                }
                // Returning null without calling proceed skips the native sendMessageInternal in
                // all three branches.
                null
            } else {
                // In SMS mode the original send runs unchanged.
                proceed()
            }
        }
        MaiHokuLog.i(TAG, "Installed AOSP conversation Presence hooks on ${fragmentClass.name}")
    }

    /**
     * Requiring a void return and no parameters keeps overloads that happen to share the name from
     * matching.
     */
    private fun Method.isOnResume(): Boolean {
        return name == "onResume" && returnType == Void.TYPE && parameterCount == 0
    }

    private fun Method.isOnPause(): Boolean {
        return name == "onPause" && returnType == Void.TYPE && parameterCount == 0
    }
}
