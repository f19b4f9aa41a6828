/*
 * Installs runtime hooks into the host messaging app. It resolves an inbound adapter and a send
 * adapter and registers both with the shared application hook. It then finds settings classes and
 * methods through DexKit, using string fingerprints and checked signatures. init runs everything
 * in a fixed order: adapters, then the conversation presence UI (only when a send adapter exists),
 * then settings targets and preference symbols, and finally hooks on the settings fragment and on
 * the message-organization fragment and activity. A resolution failure logs and returns early, so
 * later hooks are skipped while hooks already installed stay in place.
 */
package io.github.prireno.maihoku.features.mimessage.host.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import io.github.prireno.maihoku.MaiHokuLog
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostApplicationHook
import io.github.prireno.maihoku.hook.BaseHook
import io.github.prireno.maihoku.hook.HookRuntime

import java.lang.reflect.Method
import java.lang.reflect.Modifier

import org.luckypray.dexkit.DexKitBridge

internal object GoogleMessagesHook : BaseHook() {
    override val name = "GoogleMessagesXiaomiNetworkMessages"

    private const val TAG = "GoogleMsg"
    private const val PREFERENCE_CLASS = "androidx.preference.Preference"
    private const val RINGTONE_PICKER_ACTION = "android.intent.action.RINGTONE_PICKER"
    private const val PREFERENCE_INFLATER_FINGERPRINT = "No start tag found!"
    /**
     * Trace label searched inside the message-organization fragment; DexKit keeps only classes
     * with a void (Bundle, String) method that uses this literal.
     */
    private const val MESSAGE_ORGANIZATION_FRAGMENT_FINGERPRINT =
        "MessageOrganizationSettingsFragmentPeer:toggleOtpDeletionEnabled"
    /**
     * Unlike the fragment, this activity is loaded by its literal class name. If the load fails,
     * resolveOrganizationTargets returns null and init installs none of the settings hooks.
     */
    private const val MESSAGE_ORGANIZATION_ACTIVITY =
        "com.google.android.apps.messaging.label.settings.MessageOrganizationSettingsActivity"

    /**
     * Holds every reflective handle the settings hooks need. It is only built once all of them are
     * resolved, so init either gets the full set or null.
     */
    private data class ResolvedTargets(
        val settingsClass: Class<*>,
        val createPreferences: Method,
        val inflatePreferences: Method,
        val organizationActivity: Class<*>,
        val organizationCreatePreferences: Method,
        val organizationActivityResume: Method,
        val organizationActivityPause: Method,
        val organizationNavigateUp: Method,
    )

    /**
     * Intermediate result of resolveOrganizationTargets; resolveTargets copies its fields into
     * ResolvedTargets.
     */
    private data class OrganizationTargets(
        val activity: Class<*>,
        val createPreferences: Method,
        val resume: Method,
        val pause: Method,
        val navigateUp: Method,
    )

    override fun init(runtime: HookRuntime) {
        val inboundAdapter = GoogleMessagesSmsDeliverAdapter.resolve(runtime)
        val packageName = runtime.module.moduleApplicationInfo.packageName
        val sendAdapter = GoogleMessagesSendAdapter.resolve(runtime, packageName)
        /**
         * A missing adapter is only logged here. install below still runs and receives the null as
         * it is.
         */
        if (inboundAdapter == null) {
            MaiHokuLog.e(
                TAG,
                "Google Messages SMS_DELIVER processor could not be resolved; native inbox import is unavailable",
            )
        }
        if (sendAdapter == null) {
            MaiHokuLog.e(
                TAG,
                "Google Messages DexKit SMS sender could not be resolved; native carrier SMS remains unchanged",
            )
        }
        MessagingHostApplicationHook.install(
            runtime = runtime,
            hostId = "google-messages",
            modulePackageName = packageName,
            inboundAdapter = inboundAdapter,
            sendAdapter = sendAdapter,
        )
        /**
         * The presence selector hooks are tied to the send adapter. Without it they are skipped,
         * but the settings hooks further down are still attempted.
         */
        if (sendAdapter != null) {
            installConversationPresenceUi(runtime)
        } else {
            MaiHokuLog.w(
                TAG,
                "Google Messages Mi Message selector is disabled because its transport hook is unavailable",
            )
        }
        /**
         * resolveTargets yields null when any fingerprint is missing or matches more than once.
         * Returning here leaves the adapter and presence hooks above installed.
         */
        val targets = resolveTargets(runtime) ?: run {
            MaiHokuLog.e(
                TAG,
                "Could not resolve Google Messages settings components; Xiaomi settings were not installed",
            )
            return
        }
        /**
         * Symbol resolution may throw; the error is logged and init stops before any settings hook
         * is registered.
         */
        val preferenceSymbols = runCatching {
            GoogleMessagesPreferenceSymbols.resolve(runtime)
        }.getOrElse { error ->
            MaiHokuLog.e(TAG, "Could not resolve bundled Preference behavior via DexKit", error)
            return
        }
        /**
         * Runs before any settings hook is registered, so the preference helpers hold their
         * symbols before the first callback can reach them.
         */
        GoogleMessagesPreferences.initialize(preferenceSymbols)
        runtime.hooks.method(
            targets.createPreferences,
            id = "google-messages.xiaomi-settings.preferences",
        ) {
            after {
                val fragment = thisObject ?: return@after
                // runCatching keeps an exception from the helper out of the host's preference
                // creation; the failure is only logged.
                runCatching {
                    GoogleMessagesPreferences.installSingleEntry(
                        fragment = fragment,
                        classLoader = runtime.classLoader,
                        preferenceInflater = targets.inflatePreferences,
                        organizationActivityClass = targets.organizationActivity,
                        moduleApplicationInfo = runtime.module.moduleApplicationInfo,
                    )
                }.onFailure { error ->
                    MaiHokuLog.e(TAG, "Unable to install Xiaomi network-message preferences", error)
                }
            }
        }
        runtime.hooks.method(
            targets.organizationCreatePreferences,
            id = "google-messages.xiaomi-settings.fullscreen-preferences",
        ) {
            after {
                val fragment = thisObject ?: return@after
                // The organization fragment is also reached through normal navigation. Only
                // launches that isConfigurationLaunch accepts get the configuration page; other
                // visits keep the preferences the host built.
                if (!GoogleMessagesPreferences.isConfigurationLaunch(fragment)) return@after
                runCatching {
                    GoogleMessagesPreferences.installConfigurationPage(
                        fragment = fragment,
                        classLoader = runtime.classLoader,
                        preferenceInflater = targets.inflatePreferences,
                        moduleApplicationInfo = runtime.module.moduleApplicationInfo,
                    )
                }.onFailure { error ->
                    MaiHokuLog.e(
                        TAG,
                        "Unable to install the full-screen Xiaomi SMS settings page",
                        error,
                    )
                }
            }
        }
        runtime.hooks.method(
            targets.organizationActivityResume,
            id = "google-messages.xiaomi-settings.refresh-on-resume",
        ) {
            after {
                val activity = thisObject as? Activity ?: return@after
                // The resume method may be inherited from a superclass shared with other
                // activities, because the lookup walks the superclass chain. The instance check
                // limits the refresh to the organization activity.
                if (!targets.organizationActivity.isInstance(activity)) return@after
                runCatching {
                    GoogleMessagesPreferences.refreshConfigurationActivity(
                        host = activity,
                        classLoader = runtime.classLoader,
                        moduleApplicationInfo = runtime.module.moduleApplicationInfo,
                    )
                }.onFailure { error ->
                    MaiHokuLog.w(
                        TAG,
                        "Could not refresh Xiaomi SIM status when returning to Google Messages",
                        error,
                    )
                }
            }
        }
        runtime.hooks.method(
            targets.organizationActivityPause,
            id = "google-messages.xiaomi-settings.stop-runtime-refresh-on-pause",
        ) {
            after {
                val activity = thisObject as? Activity ?: return@after
                // Same superclass reason as the resume hook; only the organization activity stops
                // its runtime refresh.
                if (!targets.organizationActivity.isInstance(activity)) return@after
                GoogleMessagesPreferences.stopRuntimeRefresh(activity)
            }
        }
        /**
         * An around hook can replace the call: returning true consumes the menu item without
         * running the original, and proceed() runs it unchanged.
         */
        runtime.hooks.around(
            targets.organizationNavigateUp,
            id = "google-messages.xiaomi-settings.back-to-parent",
        ) {
            val activity = thisObject as? Activity
            val menuItem = arg(0) as? MenuItem
            // All three conditions must hold. For example, when the page was opened from the
            // normal settings the extra is absent, getBooleanExtra returns false, and the host's
            // own up handling runs through proceed().
            if (
                activity != null &&
                menuItem?.itemId == android.R.id.home &&
                activity.intent?.getBooleanExtra(
                    "maihoku_xiaomi_sms_config_page",
                    false,
                ) == true
            ) {
                // Up on the directly launched configuration page just finishes it.
                activity.finish()
                return@around true
            }
            proceed()
        }
        MaiHokuLog.i(
            TAG,
            "Resolved settings fragment ${targets.settingsClass.name} and preference inflater " +
                "${targets.inflatePreferences.declaringClass.name}.${targets.inflatePreferences.name} via DexKit",
        )
    }

    /**
     * Attaches the presence UI to the main activity: bind on resume, unbind on pause, refresh on a
     * new intent. It is called only when a send adapter was resolved.
     */
    private fun installConversationPresenceUi(runtime: HookRuntime) {
        val activityClass = runCatching {
            runtime.classLoader.loadClass(
                "com.google.android.apps.messaging.main.MainActivity",
            )
        }.getOrElse { error ->
            MaiHokuLog.e(TAG, "Google Messages main Activity is unavailable for conversation Presence UI", error)
            return
        }
        // onResume is searched up the superclass chain because the activity class may not declare
        // it itself. The first match, nearest the subclass, wins.
        val resume = generateSequence(activityClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull {
                it.name == "onResume" &&
                    it.returnType == Void.TYPE &&
                    it.parameterCount == 0
            }
            ?.apply { isAccessible = true }
        val pause = generateSequence(activityClass) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull {
                it.name == "onPause" &&
                    it.returnType == Void.TYPE &&
                    it.parameterCount == 0
            }
            ?.apply { isAccessible = true }
        // getDeclaredMethod only sees methods declared on the activity class itself. If
        // onNewIntent is only inherited, this yields null and the whole presence UI is skipped.
        val newIntent = runCatching {
            activityClass.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }
        }.getOrNull()
        // All three are required, so a bind can never be hooked without its matching unbind or
        // refresh.
        if (resume == null || pause == null || newIntent == null) {
            MaiHokuLog.e(TAG, "Google Messages Activity lifecycle methods could not be resolved")
            return
        }
        runtime.hooks.method(
            resume,
            id = "google-messages.conversation-presence.bind",
        ) {
            after {
                val activity = thisObject as? Activity ?: return@after
                // The resume method may belong to a shared superclass, so other activities are
                // filtered out before binding.
                if (!activityClass.isInstance(activity)) return@after
                MaiHokuLog.i(TAG, "Google Messages MainActivity onResume observed; binding conversation Presence UI")
                GoogleMessagesPresenceUi.bind(
                    activity,
                    runtime.module.moduleApplicationInfo.packageName,
                )
            }
        }
        runtime.hooks.method(
            pause,
            id = "google-messages.conversation-presence.unbind",
        ) {
            after {
                val activity = thisObject as? Activity ?: return@after
                if (!activityClass.isInstance(activity)) return@after
                MaiHokuLog.i(TAG, "Google Messages MainActivity onPause observed; unbinding conversation Presence UI")
                GoogleMessagesPresenceUi.unbind(activity)
            }
        }
        runtime.hooks.method(
            newIntent,
            id = "google-messages.conversation-presence.refresh-on-new-intent",
        ) {
            after {
                val activity = thisObject as? Activity ?: return@after
                // A null or non-Intent argument skips the refresh.
                val intent = arg(0) as? Intent ?: return@after
                if (!activityClass.isInstance(activity)) return@after
                MaiHokuLog.i(TAG, "Google Messages MainActivity onNewIntent observed; refreshing conversation Presence")
                GoogleMessagesPresenceUi.onNewIntent(
                    activity = activity,
                    intent = intent,
                    modulePackage = runtime.module.moduleApplicationInfo.packageName,
                )
            }
        }
        MaiHokuLog.i(
            TAG,
            "Installed Google Messages Compose conversation Presence selector on ${activityClass.name}; " +
                "resume=${resume.declaringClass.name}.${resume.name} " +
                "pause=${pause.declaringClass.name}.${pause.name} " +
                "newIntent=${newIntent.declaringClass.name}.${newIntent.name}",
        )
    }

    /**
     * Runs inside one DexKit bridge session, and the organization lookup reuses the same bridge.
     * Each step requires exactly one match; anything else returns null from the session.
     */
    private fun resolveTargets(runtime: HookRuntime): ResolvedTargets? = runtime.dexKit.useBridge { bridge ->
        val preferenceClass = runtime.classLoader.loadClass(PREFERENCE_CLASS)
        // Anchor on an Android string literal instead of a release-specific class name.
        val settingsFragmentClasses = bridge.findClass {
            matcher {
                methods {
                    add {
                        returnType = "boolean"
                        paramTypes(PREFERENCE_CLASS)
                        usingStrings(RINGTONE_PICKER_ACTION)
                    }
                }
            }
        }.mapNotNull { classData -> runCatching { classData.getInstance(runtime.classLoader) }.getOrNull() }
            .filter { preferenceHost ->
                preferenceHost.declaredMethods.any {
                    it.returnType == Boolean::class.javaPrimitiveType &&
                        it.parameterTypes.contentEquals(arrayOf(preferenceClass))
                } && preferenceHost.declaredMethods.any(::isPreferenceCreationMethod)
            }
            .distinct()
        // Zero and several candidates are both rejected. For example, two matching fragments log
        // "found 2" and resolution returns null.
        if (settingsFragmentClasses.size != 1) {
            MaiHokuLog.e(
                TAG,
                "Expected one main settings fragment, found ${settingsFragmentClasses.size}",
            )
            return@useBridge null
        }
        val settingsClass = settingsFragmentClasses.single()
        // If the fragment declares no creation method, or more than one, this returns null without
        // a log line.
        val createPreferences = settingsClass.declaredMethods.filter(::isPreferenceCreationMethod)
            .singleOrNull() ?: return@useBridge null
        createPreferences.isAccessible = true

        // The inflater is a static XML helper, not the fragment's onCreatePreferences.
        // Select it by its error string and a verified signature.
        val inflaters = bridge.findMethod {
            matcher {
                usingStrings(PREFERENCE_INFLATER_FINGERPRINT)
            }
        }.mapNotNull { methodData -> runCatching { methodData.getMethodInstance(runtime.classLoader) }.getOrNull() }
            .filter { method ->
                val parameterTypes = method.parameterTypes
                // Besides its fingerprint string, the inflater must be static and return
                // Preference. Its six parameters are checked by position: parser, PreferenceGroup,
                // Context, an Object array, and a String array last.
                Modifier.isStatic(method.modifiers) &&
                    method.returnType == preferenceClass &&
                    parameterTypes.size == 6 &&
                    parameterTypes[0].name == "org.xmlpull.v1.XmlPullParser" &&
                    parameterTypes[1].name == "androidx.preference.PreferenceGroup" &&
                    parameterTypes[2] == Context::class.java &&
                    parameterTypes[3].isArray &&
                    parameterTypes[3].componentType == Any::class.java &&
                    parameterTypes[5] == Array<String>::class.java
            }
        // As with the fragment, a missing or duplicated inflater aborts settings resolution.
        if (inflaters.size != 1) {
            MaiHokuLog.e("GoogleMsg", "Expected one verified Preference XML inflater, found ${inflaters.size}")
            return@useBridge null
        }
        val inflatePreferences = inflaters.single().apply { isAccessible = true }
        // Organization targets come last, so a failure there discards the fragment and inflater
        // already found.
        val organizationTargets = resolveOrganizationTargets(bridge = bridge, classLoader = runtime.classLoader)
            ?: return@useBridge null
        ResolvedTargets(
            settingsClass = settingsClass,
            createPreferences = createPreferences,
            inflatePreferences = inflatePreferences,
            organizationActivity = organizationTargets.activity,
            organizationCreatePreferences = organizationTargets.createPreferences,
            organizationActivityResume = organizationTargets.resume,
            organizationActivityPause = organizationTargets.pause,
            organizationNavigateUp = organizationTargets.navigateUp,
        )
    }

    /**
     * Finds the message-organization fragment's creation method and the activity's resume, pause
     * and options-item methods. It returns null on the first missing piece.
     */
    private fun resolveOrganizationTargets(
        bridge: DexKitBridge,
        classLoader: ClassLoader,
    ): OrganizationTargets? {
        // The Xiaomi page lives in the "Message organization" settings. Anchor this on
        // the fragment implementation's trace string instead of the AndroidX shell.
        val organizationClasses = bridge.findClass {
            matcher {
                methods {
                    add {
                        returnType = "void"
                        paramTypes("android.os.Bundle", "java.lang.String")
                        usingStrings(MESSAGE_ORGANIZATION_FRAGMENT_FINGERPRINT)
                    }
                }
            }
        }.mapNotNull { classData -> runCatching { classData.getInstance(classLoader) }.getOrNull() }
            .filter { fragment ->
                fragment.declaredMethods.any(::isPreferenceCreationMethod)
            }
            .distinct()
        if (organizationClasses.size != 1) {
            MaiHokuLog.e(
                TAG,
                "Expected one message-organization PreferenceFragment, found ${organizationClasses.size}",
            )
            return null
        }
        val organizationActivity = runCatching {
            classLoader.loadClass(MESSAGE_ORGANIZATION_ACTIVITY)
        }.getOrElse {
            MaiHokuLog.e(TAG, "Google Messages message-organization Activity is unavailable")
            return null
        }
        // The creation method must be unique on the fragment; otherwise this returns null without
        // logging.
        val createPreferences = organizationClasses.single().declaredMethods
            .filter(::isPreferenceCreationMethod)
            .singleOrNull()
            ?.apply { isAccessible = true }
            ?: return null
        // resume and pause walk the superclass chain and take the nearest declaration, as in
        // installConversationPresenceUi.
        val resume = generateSequence(organizationActivity) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull {
                it.name == "onResume" && it.returnType == Void.TYPE && it.parameterCount == 0
            }
            ?.apply { isAccessible = true }
            ?: run {
                MaiHokuLog.e(TAG, "Could not resolve organization Activity.onResume()")
                return null
            }
        // onOptionsItemSelected is read from the activity's own declared methods only, so the
        // activity must override it. A missing or ambiguous override returns null without logging.
        val navigateUp = organizationActivity.declaredMethods
            .filter {
                it.name == "onOptionsItemSelected" &&
                    it.returnType == Boolean::class.javaPrimitiveType &&
                    it.parameterTypes.contentEquals(arrayOf(MenuItem::class.java))
            }
            .singleOrNull()
            ?.apply { isAccessible = true }
            ?: return null
        val pause = generateSequence(organizationActivity) { it.superclass }
            .flatMap { it.declaredMethods.asSequence() }
            .firstOrNull {
                it.name == "onPause" && it.returnType == Void.TYPE && it.parameterCount == 0
            }
            ?.apply { isAccessible = true }
            ?: run {
                MaiHokuLog.e(TAG, "Could not resolve organization Activity.onPause()")
                return null
            }
        return OrganizationTargets(
            activity = organizationActivity,
            createPreferences = createPreferences,
            resume = resume,
            pause = pause,
            navigateUp = navigateUp,
        )
    }

    /**
     * Matches any void method taking (Bundle, String), whatever its name; the fragment filters and
     * the creation-method lookups depend on this shape alone.
     */
    private fun isPreferenceCreationMethod(method: Method): Boolean =
        method.returnType == Void.TYPE &&
            method.parameterTypes.contentEquals(
                arrayOf(Bundle::class.java, String::class.java),
            )
}
