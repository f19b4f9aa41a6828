/*
 * Adds a settings entry and a configuration page to a host app's androidx preference screens by
 * reflection, building both from XML in the module's own resources. installSingleEntry puts one
 * entry into the host fragment's screen and gives it an Intent whose boolean extra marks the
 * launched Activity as the configuration page. installConfigurationPage inflates the configuration
 * screen, labels it, sets it as the fragment's root and hands a weakly held
 * MiMessagePreferencePage to MiMessageSettingsController. The refresh and stop calls act only on
 * the fragment last given that page, and only when it belongs to the Activity passed in.
 * initialize must run before any method that reads symbols.
 */
package io.github.prireno.maihoku.features.mimessage.host.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostReflection
import io.github.prireno.maihoku.features.mimessage.host.common.MiMessagePreferencePage
import io.github.prireno.maihoku.features.mimessage.host.common.MiMessageSettingsController
import io.github.prireno.maihoku.features.mimessage.ui.MessagingResources
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

internal object GoogleMessagesPreferences {
    /**
     * Boolean Intent extra set on the entry's Intent; isConfigurationLaunch reads it back to tell
     * the configuration page from the host's ordinary settings.
     */
    const val CONFIG_PAGE_INTENT_EXTRA = "maihoku_xiaomi_sms_config_page"

    /**
     * Must match the entry's key in the entry XML; it is also how a repeated install detects that
     * the entry already exists.
     */
    private const val ENTRY_KEY = "maihoku_xiaomi_sms_entry"
    private const val SCREEN = "androidx.preference.PreferenceScreen"
    private const val PREFERENCE = "androidx.preference.Preference"

    /**
     * Holds only the fragment from the latest installConfigurationPage call, so each install
     * replaces the one before it; refreshConfigurationActivity and stopRuntimeRefresh read it.
     */
    private var configurationFragment = WeakReference<Any>(null)
    /**
     * Being lateinit, any read before initialize throws UninitializedPropertyAccessException.
     */
    private lateinit var symbols: GoogleMessagesPreferenceSymbols

    fun initialize(resolved: GoogleMessagesPreferenceSymbols) {
        symbols = resolved
    }

    /**
     * True only when the fragment's Activity was started with the extra set to true; no Activity
     * or no extra gives false.
     */
    fun isConfigurationLaunch(fragment: Any): Boolean =
        MessagingHostReflection.activity(fragment.context())?.intent?.getBooleanExtra(CONFIG_PAGE_INTENT_EXTRA, false) == true

    fun installSingleEntry(
        fragment: Any,
        classLoader: ClassLoader,
        preferenceInflater: Method,
        organizationActivityClass: Class<*>,
        moduleApplicationInfo: ApplicationInfo,
    ) {
        val context = fragment.context()
        val screen = fragment.screen(classLoader)
        // Returning early when the key is already present stops repeated calls from adding a
        // second entry.
        if (screen.find(ENTRY_KEY, classLoader) != null) return

        // Passing the existing screen as parent adds the inflated entry straight into it rather
        // than building a separate tree.
        moduleApplicationInfo.inflate(
            preferenceInflater,
            R.xml.maihoku_google_messages_entry,
            screen,
            context,
            screen.manager(classLoader),
        )

        // Throws IllegalStateException if the inflated XML did not contain ENTRY_KEY.
        val entry = checkNotNull(screen.find(ENTRY_KEY, classLoader))
        symbols.setTitle(entry, MessagingResources.text(context, R.string.mx_settings_title))
        symbols.setSummary(entry, MessagingResources.text(context, R.string.mx_entry_summary))
        val activity =
            checkNotNull(MessagingHostReflection.activity(context)) {
                "Google settings Activity is unavailable"
            }
        // The entry opens the configuration page through its Intent field.
        MessagingHostReflection
            .fields(entry.javaClass)
            .single { it.type == Intent::class.java }
            .apply {
                // single throws unless the entry's class has exactly one Intent-typed field.
                isAccessible = true
                set(entry, Intent(activity, organizationActivityClass).putExtra(CONFIG_PAGE_INTENT_EXTRA, true))
            }
        // Runs last, after title, summary and Intent are set.
        entry.useNativeRow(context)
    }

    fun installConfigurationPage(
        fragment: Any,
        classLoader: ClassLoader,
        preferenceInflater: Method,
        moduleApplicationInfo: ApplicationInfo,
    ) {
        val context = fragment.context()
        val fragmentScreen = fragment.screen(classLoader)
        // With a null parent the inflated root stands alone, and the check below makes sure it is
        // a PreferenceScreen before it becomes the fragment's root.
        val screen =
            moduleApplicationInfo.inflate(
                preferenceInflater,
                R.xml.maihoku_google_messages_config,
                null,
                context,
                fragmentScreen.manager(classLoader),
            )
        val screenClass = classLoader.loadClass(SCREEN)
        check(screenClass.isInstance(screen))
        applyLabels(screen, context, classLoader)
        // Picks the one public void method that takes only a PreferenceScreen and calls it to make
        // the new screen the fragment's root; single throws if there is none or more than one.
        fragment.javaClass.methods
            .single {
                it.returnType == Void.TYPE &&
                    it.parameterTypes.contentEquals(arrayOf(screenClass))
            }.apply {
                isAccessible = true
                invoke(fragment, screen)
            }
        // Remembered so Activity-level refresh and stop can find this fragment later.
        configurationFragment = WeakReference(fragment)
        // The page holds fragment, screen and context weakly, so it does not keep them alive once
        // the host drops them.
        val weakFragment = WeakReference(fragment)
        val weakScreen = WeakReference(screen)
        val weakContext = WeakReference(context)
        val hostContext = context
        val page =
            object : MiMessagePreferencePage {
                override val context: Context?
                    get() = weakContext.get()

                override val isVisible: Boolean
                    get() {
                        // Visibility is false once the fragment is collected, while its Activity
                        // is finishing or destroyed, or when the Activity is not a configuration
                        // launch.
                        val visibleFragment = weakFragment.get() ?: return false
                        return MessagingHostReflection.activity(hostContext)?.let {
                            !it.isFinishing && !it.isDestroyed && isConfigurationLaunch(visibleFragment)
                        } == true
                    }

                // Returns null once the screen has been collected.
                override fun find(key: String): Any? = weakScreen.get()?.find(key, classLoader)

                override fun summary(
                    preference: Any,
                    text: String,
                ) {
                    symbols.setSummary(preference, text)
                }

                override fun enabled(
                    preference: Any,
                    enabled: Boolean,
                ) {
                    symbols.setEnabled(preference, enabled)
                }

                override fun onClick(
                    preference: Any,
                    action: () -> Unit,
                ) {
                    // Installs a proxy click listener that runs the action.
                    preference.click(classLoader, action)
                }
            }
        // The module's package name is passed alongside the fragment and page.
        MiMessageSettingsController.attach(
            fragment,
            page,
            moduleApplicationInfo.packageName,
        )
        // Gives the host Activity the same title the entry shows.
        MessagingHostReflection.activity(context)?.setTitle(MessagingResources.text(context, R.string.mx_settings_title))
    }

    fun refreshConfigurationPage(
        fragment: Any,
        classLoader: ClassLoader,
        moduleApplicationInfo: ApplicationInfo,
    ) {
        // Fragments not opened through the entry's Intent are left alone.
        if (isConfigurationLaunch(fragment)) {
            MiMessageSettingsController.refresh(fragment)
        }
    }

    fun refreshConfigurationActivity(
        host: Activity,
        classLoader: ClassLoader,
        moduleApplicationInfo: ApplicationInfo,
    ) {
        // Does nothing when the remembered fragment is gone or its Activity is not the same
        // instance as host.
        val fragment = configurationFragment.get() ?: return
        if (MessagingHostReflection.activity(fragment.context()) !== host) return
        refreshConfigurationPage(fragment, classLoader, moduleApplicationInfo)
    }

    fun stopRuntimeRefresh(host: Activity) {
        val fragment = configurationFragment.get() ?: return
        if (MessagingHostReflection.activity(fragment.context()) !== host) return
        // Same identity check as refreshConfigurationActivity, so stopping one Activity leaves
        // another Activity's page running.
        MiMessageSettingsController.stop(fragment)
    }

    internal fun Any.click(
        classLoader: ClassLoader,
        action: () -> Unit,
    ) {
        // Despite the name this is the Preference class, used as the listener method's single
        // parameter type.
        val listenerClass = classLoader.loadClass(PREFERENCE)
        // The listener field is the one interface-typed field whose interface declares a boolean
        // method taking a Preference; single throws if zero or several fields match.
        val listenerField =
            MessagingHostReflection.fields(javaClass).single { field ->
                field.type.isInterface &&
                    field.type.declaredMethods.any {
                        it.returnType == Boolean::class.javaPrimitiveType &&
                            it.parameterTypes.contentEquals(arrayOf(listenerClass))
                    }
            }
        // Proxy the host's click listener interface so a click runs the action.
        val listener =
            Proxy.newProxyInstance(
                classLoader,
                arrayOf(listenerField.type),
            ) { proxy: Any, method: Method, args: Array<out Any?>? ->
                when {
                    // Returning true marks the click as handled, per the androidx click-listener
                    // contract.
                    method.returnType == Boolean::class.javaPrimitiveType &&
                        method.parameterTypes.contentEquals(arrayOf(listenerClass)) -> {
                        action()
                        true
                    }

                    // toString, hashCode and equals are answered here so the proxy can be logged,
                    // hashed and compared; equals holds only for the same proxy instance, and
                    // every other method returns null.
                    method.name == "toString" -> "MaiHokuPreferenceListener"

                    method.name == "hashCode" -> System.identityHashCode(proxy)

                    method.name == "equals" -> proxy === args?.firstOrNull()

                    else -> null
                }
            }
        // Overwrites whatever listener the preference already had.
        listenerField.isAccessible = true
        listenerField.set(this, listener)
    }

    private fun applyLabels(
        screen: Any,
        context: Context,
        classLoader: ClassLoader,
    ) {
        // Keys missing from the screen are skipped; args fill only the title, and the summary,
        // when given, is loaded unformatted.
        fun label(
            key: String,
            title: Int,
            summary: Int? = null,
            vararg args: Any,
        ) {
            val preference = screen.find(key, classLoader) ?: return
            symbols.setTitle(preference, MessagingResources.text(context, title, *args))
            summary?.let { symbols.setSummary(preference, MessagingResources.text(context, it)) }
        }

        label("maihoku_xiaomi_protocol", R.string.mx_protocol_title)
        label("maihoku_xiaomi_service_channel", R.string.mx_protocol_channel, R.string.mx_protocol_channel_value)
        label("maihoku_xiaomi_auth_method", R.string.mx_protocol_auth, R.string.mx_protocol_auth_value)
        label("maihoku_xiaomi_account", R.string.mx_account_title)
        // Two SIM slots; for slot 2 the keys read "maihoku_xiaomi_sim2_status" and so on, and 2 is
        // passed as the title's format argument.
        for (slot in 1..2) {
            label("maihoku_xiaomi_sim${slot}_status", R.string.mx_sim_status, R.string.mx_status_loading, slot)
            label("maihoku_xiaomi_sim${slot}_activate", R.string.mx_sim_activate, R.string.mx_activate_summary, slot)
            label(
                "maihoku_xiaomi_sim${slot}_refresh_mixin_credentials",
                R.string.mx_sim_credentials,
                R.string.mx_refresh_credentials_summary,
                slot,
            )
            label("maihoku_xiaomi_sim${slot}_passport", R.string.mx_sim_passport, R.string.mx_passport_summary, slot)
        }
        label("maihoku_xiaomi_push_status", R.string.mx_push_status, R.string.mx_push_loading)
        label("maihoku_xiaomi_push_enabled", R.string.mx_feature, R.string.mx_feature_loading)
        label("maihoku_xiaomi_push_start", R.string.mx_reconnect, R.string.mx_reconnect_summary)
        label("maihoku_xiaomi_account_refresh", R.string.mx_refresh_status, R.string.mx_refresh_status_summary)
    }

    private fun ApplicationInfo.inflate(
        inflaterMethod: Method,
        resource: Int,
        parent: Any?,
        context: Context,
        manager: Any,
    ): Any {
        // Reading the XML from the module's own ApplicationInfo lets the host's inflater parse a
        // resource that the host's APK does not contain.
        val parser = context.packageManager.getResourcesForApplication(this).getXml(resource)
        try {
            // The inflater is invoked as a static method (null receiver); the argument order
            // follows that method's signature, and a null result becomes IllegalStateException.
            return checkNotNull(
                inflaterMethod.invoke(
                    null,
                    parser,
                    parent,
                    context,
                    arrayOfNulls<Any?>(2),
                    manager,
                    arrayOf("androidx.preference.", "androidx.preference."),
                ),
            ) { "Google Preference inflater returned null" }
        } finally {
            // Closes the parser even when inflation throws.
            parser.close()
        }
    }

    /**
     * Finds the one public no-argument method returning a PreferenceScreen type and calls it; a
     * null screen throws.
     */
    private fun Any.screen(classLoader: ClassLoader): Any {
        val screenClass = classLoader.loadClass(SCREEN)
        return checkNotNull(
            javaClass.methods
                .single {
                    it.parameterCount == 0 &&
                        screenClass.isAssignableFrom(it.returnType)
                }.apply { isAccessible = true }
                .invoke(this),
        ) { "Google PreferenceScreen is unavailable" }
    }

    private fun Any.manager(classLoader: ClassLoader): Any {
        val screenClass = classLoader.loadClass(SCREEN)
        val preferenceClass = classLoader.loadClass(PREFERENCE)
        // The PreferenceManager field is the one whose type can inflate a screen from a resource.
        val field =
            preferenceClass.declaredFields.single { candidate ->
                candidate.type.declaredMethods.any {
                    // The search runs over Preference's own declared fields, so it finds the field
                    // defined on the base class that every screen inherits.
                    it.returnType == screenClass &&
                        it.parameterTypes.contentEquals(arrayOf(Context::class.java, Int::class.javaPrimitiveType, screenClass))
                }
            }
        field.isAccessible = true
        // Read from the receiver, which is a screen; a null value throws IllegalStateException.
        return checkNotNull(field.get(this)) {
            "Google PreferenceManager is unavailable"
        }
    }

    /**
     * Uses the first public method taking one CharSequence and returning a Preference type, and
     * returns its result for the key unchanged.
     */
    internal fun Any.find(
        key: String,
        classLoader: ClassLoader,
    ): Any? {
        val preferenceClass = classLoader.loadClass(PREFERENCE)
        return javaClass.methods
            .first {
                it.parameterTypes.contentEquals(arrayOf(CharSequence::class.java)) &&
                    preferenceClass.isAssignableFrom(it.returnType)
            }.apply { isAccessible = true }
            .invoke(this, key)
    }

    /**
     * Tries each no-argument method returning a Context type in order, skipping any that throws or
     * returns null, and fails with IllegalStateException only when none yields a Context.
     */
    private fun Any.context(): Context =
        MessagingHostReflection
            .methods(javaClass)
            .filter {
                it.parameterCount == 0 &&
                    Context::class.java.isAssignableFrom(it.returnType)
            }.firstNotNullOfOrNull { method ->
                runCatching {
                    method.isAccessible = true
                    method.invoke(this) as? Context
                }.getOrNull()
            }
            ?: error("Google settings fragment has no Context")

    // Replaces the preference's layout with the host's native row layout.
    private fun Any.useNativeRow(context: Context) {
        // Resolved by name in the host's own package; an id of 0 means the layout does not exist
        // there.
        val native =
            context.resources.getIdentifier("preference_material", "layout", context.packageName)
        check(native != 0) { "Google native Preference layout is unavailable" }
        // Ids of the host layouts that a default preference row may already use; names that do not
        // resolve are dropped.
        val known =
            listOf("preference", "preference_material", "preference_item")
                .map { context.resources.getIdentifier(it, "layout", context.packageName) }
                .filterTo(mutableSetOf()) { it != 0 }
        // The layout field is taken to be the first public int field currently holding one of
        // those ids; fields that cannot be read count as no match, and no match at all throws
        // NoSuchElementException.
        val resourceField =
            MessagingHostReflection.fields(javaClass).first { field ->
                field.type == Int::class.javaPrimitiveType &&
                    Modifier.isPublic(field.modifiers) &&
                    runCatching {
                        field.isAccessible = true
                        field.getInt(this) in known
                    }.getOrDefault(false)
            }
        resourceField.setInt(this, native)
        // Called only when symbols supplies clearIconSpace; otherwise the icon space is left as it
        // is.
        symbols.clearIconSpace?.invoke(this)
    }
}
