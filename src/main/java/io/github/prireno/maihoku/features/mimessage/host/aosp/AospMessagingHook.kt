/*
 * Hooks the AOSP Messaging app: it resolves native receive and send adapters, hands them to the
 * shared host application hook and the presence UI hook, then finds the app's settings fragment by
 * bytecode search and injects Xiaomi SMS preferences into it. The fragment class and its
 * onCreatePreferences, onResume and onPause methods are resolved once into a Targets record.
 * Preferences are installed after creation, the configuration page is refreshed after resume, and
 * runtime refreshing stops after pause. If any target cannot be resolved, none of the settings
 * hooks are installed, but the adapter and presence hooks stay in place.
 */
package io.github.prireno.maihoku.features.mimessage.host.aosp

import android.os.Bundle
import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostApplicationHook
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime
import java.lang.reflect.Method

object AospMessagingHook : BaseHook() {

    private const val TAG = "AospMsg"

    private const val PREFERENCE_FRAGMENT_CLASS =
        "androidx.preference.PreferenceFragmentCompat"

    private const val SETTINGS_PREFERENCE_FILE = "bugle"

    override val name = "AospMessagingXiaomiNetworkMessages"

    override fun init(runtime: HookRuntime) {
        // Either adapter may be null. A null adapter is only logged and is still passed on as
        // null, so the host hook is installed even when receiving or sending cannot work.
        val nativeReceive = AospMessagingReceiveActionAdapter.resolve(runtime)
        val nativeResolve = AospMessagingSendAdapter.resolve(runtime)
        if (nativeReceive == null) {
            MaiHokuLog.e(
                TAG,
                "AOSP native receive adapter could not be resolved; incoming network SMS will remain pending"
            )
        }
        if (nativeResolve == null) {
            MaiHokuLog.e(
                TAG,
                "AOSP native outgoing-message adapter could not be resolved; Mi Message sending will remain blocked"
            )
        }
        MessagingHostApplicationHook.install(
            runtime = runtime,
            hostId = "aosp-messaging",
            modulePackageName = runtime.module.moduleApplicationInfo.packageName,
            inboundAdapter = nativeReceive,
            sendAdapter = nativeResolve,
        )

        // Presence install failures are caught here so that they cannot prevent the
        // settings-fragment hooks below from being installed.
        try {
            AospMessagingPresenceHook.install(
                runtime = runtime,
                modulePackageName = runtime.module.moduleApplicationInfo.packageName,
                sendAdapter = nativeResolve,
            )
        } catch (throwable: Throwable) {
            MaiHokuLog.e(
                TAG,
                "Could not install AOSP Mi Message Presence UI hooks",
                throwable,
            )
        }

        // Returning here skips only the three settings hooks; the host and presence hooks
        // installed above remain active.
        val targets = resolveTargets(runtime) ?: run {
            MaiHokuLog.e(
                TAG,
                "Could not resolve AOSP Messaging settings fragment; Xiaomi SMS entry was not installed"
            )
            return
        }

        runtime.hooks.method(
            targets.createPreferences,
            "aosp-messaging.xiaomi-settings.preferences"
        ) {
            after {
                // The hook runs after the original method, so the preference screen the app builds
                // already exists when module preferences are added to it.
                val fragment = thisObject ?: return@after
                try {
                    AospMessagingPreferences.install(
                        fragment = fragment,
                        classLoader = runtime.classLoader,
                        modulePackageName = runtime.module.moduleApplicationInfo.packageName,
                    )
                } catch (throwable: Throwable) {
                    MaiHokuLog.e(
                        TAG,
                        "Unable to install Xiaomi SMS settings in AOSP Messaging",
                        throwable
                    )
                }
            }
        }

        runtime.hooks.method(
            targets.resume,
            "aosp-messaging.xiaomi-settings.refresh-on-resume"
        ) {
            after {
                val fragment = thisObject ?: return@after
                // The resolved onResume may be declared on a superclass shared by other fragments,
                // so the hook can fire for unrelated instances; this check limits the refresh to
                // the settings fragment.
                if (!targets.settingsFragment.isInstance(fragment)) return@after
                MaiHokuLog.i(TAG, "AOSP Messaging settings fragment resumed")
                try {
                    AospMessagingPreferences.refreshConfigurationPage(
                        fragment = fragment,
                        classLoader = runtime.classLoader,
                        modulePackageName = runtime.module.moduleApplicationInfo.packageName,
                    )
                } catch (throwable: Throwable) {
                    MaiHokuLog.w(
                        TAG,
                        "Could not refresh AOSP Messaging SIM status on resume",
                        throwable
                    )
                }
            }
        }

        runtime.hooks.method(
            targets.pause,
            "aosp-messaging.xiaomi-settings.stop-runtime-refresh-on-pause"
        ) {
            after {
                val fragment = thisObject ?: return@after
                if (!targets.settingsFragment.isInstance(fragment)) return@after
                // Pairs with the refresh on resume, so any refreshing started while the page is
                // visible is stopped when it leaves the foreground.
                AospMessagingPreferences.stopRuntimeRefresh(fragment)
            }
        }

        MaiHokuLog.i(
            TAG,
            "Resolved AOSP Messaging settings fragment ${targets.settingsFragment.name} " +
                    "and ${targets.createPreferences.name}(Bundle, String) via DexKit"
        )
    }

    /**
     * Holds the resolved reflection targets; resume and pause may be inherited methods rather than
     * methods declared on settingsFragment itself.
     */
    private data class Targets(
        val settingsFragment: Class<*>,
        val createPreferences: Method,
        val resume: Method,
        val pause: Method,
    )

    private fun resolveTargets(runtime: HookRuntime): Targets? = runtime.dexKit.useBridge { bridge ->
        val fragmentCompat = runtime.classLoader.loadClass(PREFERENCE_FRAGMENT_CLASS)
        // Classes with a void (Bundle, String) method that references the "bugle" preference file
        val candidateClasses = bridge.findClass {
            matcher {
                methods {
                    add {
                        returnType = "void"
                        paramTypes("android.os.Bundle", "java.lang.String")
                        usingStrings(SETTINGS_PREFERENCE_FILE)
                    }
                }
            }
        }.mapNotNull { classData ->
            runCatching { classData.getInstance(runtime.classLoader) }.getOrNull()
        }

        /**
         * A candidate must subclass PreferenceFragmentCompat and declare its own
         * onCreatePreferences(Bundle, String). The string match alone could also hit helper
         * classes.
         */
        val settingsFragments = candidateClasses
            .filter { candidate ->
                fragmentCompat.isAssignableFrom(candidate) &&
                    candidate.declaredMethods.any(::isCreatePreferencesMethod)
            }
            .distinct()

        /**
         * Ambiguity is treated as failure: with zero or two matching fragments, resolveTargets
         * returns null and no settings hook is installed.
         */
        if (settingsFragments.size != 1) {
            MaiHokuLog.e(
                TAG,
                "Expected one AOSP Messaging PreferenceFragmentCompat using " +
                    "'$SETTINGS_PREFERENCE_FILE', found ${settingsFragments.size}"
            )
            return@useBridge null
        }

        val settingsFragment = settingsFragments.single()
        /**
         * The filter above already guarantees one such declared method, and Java cannot declare
         * two methods with the same name and parameters, so this normally succeeds.
         */
        val createPreferences = settingsFragment.declaredMethods.singleOrNull(
            ::isCreatePreferencesMethod
        ) ?: return@useBridge null
        createPreferences.isAccessible = true

        /**
         * Walks from the fragment up through its superclasses, so an override in the fragment wins
         * over a base-class version. If the fragment does not override onResume, the nearest
         * ancestor's declaration is hooked instead, which is why the resume hook checks
         * isInstance.
         */
        val resume = generateSequence<Class<*>>(settingsFragment) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull { method ->
                method.name == "onResume" &&
                    method.returnType == Void.TYPE &&
                    method.parameterCount == 0
            } ?: run {
            MaiHokuLog.e(
                TAG,
                "AOSP Messaging settings fragment does not expose onResume()"
            )
            return@useBridge null
        }
        resume.isAccessible = true

        /**
         * Uses the same superclass walk as onResume, with the same possibility of landing on an
         * inherited declaration.
         */
        val pause = generateSequence<Class<*>>(settingsFragment) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull { method ->
                method.name == "onPause" &&
                    method.returnType == Void.TYPE &&
                    method.parameterCount == 0
            } ?: run {
            MaiHokuLog.e(
                TAG,
                "AOSP Messaging settings fragment does not expose onPause()"
            )
            return@useBridge null
        }
        pause.isAccessible = true

        Targets(
            settingsFragment = settingsFragment,
            createPreferences = createPreferences,
            resume = resume,
            pause = pause,
        )
    }

    /**
     * Requires exact parameter types in order, so a (String, Bundle) or subtype-parameter overload
     * does not match.
     */
    private fun isCreatePreferencesMethod(method: Method): Boolean {
        return method.name == "onCreatePreferences" &&
            method.returnType == Void.TYPE &&
            method.parameterTypes.contentEquals(
                arrayOf(Bundle::class.java, String::class.java)
            )
    }
}
