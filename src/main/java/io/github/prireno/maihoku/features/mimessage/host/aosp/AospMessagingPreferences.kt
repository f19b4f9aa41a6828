/*
 * Builds a settings page inside a host app's AndroidX preference fragment entirely through
 * reflection, loading every preference class from the host's class loader. install works in one of
 * two modes, chosen by a boolean Intent extra. On the normal settings page it adds a single entry
 * row that relaunches the same Activity with that extra set. On the relaunched page it builds a
 * new PreferenceScreen with two SIM categories, push rows under the first category and an account
 * refresh row, swaps that screen in, and then hands MiMessageSettingsController a page adapter
 * that later refresh and stop calls reach by fragment.
 */
package io.github.prireno.maihoku.features.mimessage.host.aosp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import io.github.prireno.maihoku.R
import io.github.prireno.maihoku.features.mimessage.host.common.MessagingHostReflection
import io.github.prireno.maihoku.features.mimessage.host.common.MiMessagePreferencePage
import io.github.prireno.maihoku.features.mimessage.host.common.MiMessageSettingsController
import io.github.prireno.maihoku.features.mimessage.ui.MessagingResources
import java.lang.ref.WeakReference
import java.lang.reflect.Proxy

internal object AospMessagingPreferences {
    private const val SCREEN = "androidx.preference.PreferenceScreen"
    private const val CATEGORY = "androidx.preference.PreferenceCategory"
    private const val PREFERENCE = "androidx.preference.Preference"
    /**
     * The same key both marks the entry and detects it, so repeated install calls on the normal
     * page add the entry at most once.
     */
    private const val ENTRY_KEY = "maihoku_xiaomi_sms_entry"
    /**
     * install reads this extra to pick its mode, and isVisible checks it again.
     */
    private const val CONFIG_PAGE_EXTRA = "io.github.prireno.maihoku.AOSP_CONFIG_PAGE"

    fun install(
        fragment: Any,
        classLoader: ClassLoader,
        modulePackageName: String,
    ) {
        // Uses getContext, falls back to getActivity, and throws if neither gives a Context.
        val context = fragmentContext(fragment)
        val activity = MessagingHostReflection.activity(context)
            ?: error("AOSP settings Activity is unavailable")
        // A null Intent and a missing extra both count as false, which selects the entry-row mode.
        val configurationPage = activity.intent?.getBooleanExtra(
            CONFIG_PAGE_EXTRA,
            false,
        ) == true

        if (!configurationPage) {
            if (find(fragment, ENTRY_KEY) != null) return
            val entry = preference(
                context = context,
                loader = classLoader,
                key = ENTRY_KEY,
                title = R.string.mx_title,
                summary = R.string.mx_entry_summary,
            )
            // The entry reopens the same settings Activity flagged as the configuration page.
            onClick(entry, classLoader) {
                activity.startActivity(
                    Intent(activity, activity.javaClass)
                        .putExtra(CONFIG_PAGE_EXTRA, true),
                )
            }
            // The entry goes into the host's existing, already attached screen, so attachNow runs
            // onAttached at once; order 900 places it after every sibling whose order is 900 or
            // lower.
            val root = checkNotNull(invoke(fragment, "getPreferenceScreen"))
            add(root, entry, classLoader, 900, attachNow = true)
            return
        }
        // The SIM 1 status row serves as the marker that this page was already built.
        if (find(fragment, "maihoku_xiaomi_sim1_status") != null) return

        val manager = checkNotNull(invoke(fragment, "getPreferenceManager"))
        val screenClass = classLoader.loadClass(SCREEN)
        // A fresh screen replaces the host's rows; it must be attached to the manager before any
        // add call, because add reads getPreferenceManager from the group and fails the null check
        // otherwise.
        val screen = screenClass.getConstructor(
            Context::class.java,
            AttributeSet::class.java,
        ).newInstance(context, null)
        attach(screen, manager)
        // Index 0 and 1 give SIM 1 and 2, with category orders 0 and 1, so the account refresh row
        // at order 2 comes after both.
        repeat(2) { index ->
            val category = preference(
                context = context,
                loader = classLoader,
                key = null,
                title = R.string.mx_sim_title,
                summary = null,
                type = CATEGORY,
                index + 1,
            )
            add(screen, category, classLoader, index)
            // Rows take orders 0 to 3 inside the category; for index 1 the keys come out as
            // maihoku_xiaomi_sim2_status and so on.
            installRow(context, classLoader, index, category, "status", R.string.mx_account_status, R.string.mx_status_loading, 0, selectable = false)
            installRow(context, classLoader, index, category, "activate", R.string.mx_activate, R.string.mx_activate_summary, 1)
            installRow(context, classLoader, index, category, "refresh_mixin_credentials", R.string.mx_refresh_credentials, R.string.mx_refresh_credentials_summary, 2)
            installRow(context, classLoader, index, category, "passport", R.string.mx_passport_continue, R.string.mx_passport_summary, 3)
            // Push rows exist only once, under the first category, with orders 4 to 6 after its
            // SIM rows.
            if (index == 0) {
                installRow2(context, classLoader, category, "status", R.string.mx_push_status, R.string.mx_push_loading, 4, selectable = false)
                installRow2(context, classLoader, category, "enabled", R.string.mx_feature, R.string.mx_feature_loading, 5)
                installRow2(context, classLoader, category, "start", R.string.mx_reconnect, R.string.mx_reconnect_summary, 6)
            }
        }
        add(
            screen,
            preference(
                context = context,
                loader = classLoader,
                key = "maihoku_xiaomi_account_refresh",
                title = R.string.mx_refresh_status,
                summary = R.string.mx_refresh_status_summary,
            ),
            classLoader,
            2,
        )
        // The setter matches parameter types exactly, so the loaded screen class is passed rather
        // than the runtime class of a subclass.
        setter(fragment, "setPreferenceScreen", screenClass, screen)

        // Weak references keep the controller's page from holding the fragment or Context; once
        // they are cleared, find returns null and context is null.
        val fragmentRef = WeakReference(fragment)
        val contextRef = WeakReference(context)
        MiMessageSettingsController.attach(
            owner = fragment,
            page = object : MiMessagePreferencePage {
                override val context: Context? get() = contextRef.get()
                override fun find(key: String): Any? = fragmentRef.get()?.let { fragment -> this@AospMessagingPreferences.find(fragment, key) }
                override fun summary(preference: Any, text: String) = setter(preference, "setSummary", CharSequence::class.java, text)
                override fun enabled(preference: Any, enabled: Boolean) = setter(preference, "setEnabled", Boolean::class.javaPrimitiveType!!, enabled)
                override fun onClick(preference: Any, action: () -> Unit) = this@AospMessagingPreferences.onClick(preference, classLoader, action)
                // Visible only while the Activity exists, is not finishing or destroyed, and
                // carries the configuration-page extra; a cleared Context gives false.
                override val isVisible: Boolean
                    get() {
                        val activity = context?.let(MessagingHostReflection::activity)
                        return activity?.isFinishing() == false && !activity.isDestroyed() &&
                            activity.intent?.getBooleanExtra(CONFIG_PAGE_EXTRA, false) == true
                    }
            },
            modulePackageName = modulePackageName,
        )
        activity.setTitle(MessagingResources.text(context, R.string.mx_settings_title))
    }

    private fun installRow(
        context: Context,
        loader: ClassLoader,
        index: Int,
        category: Any,
        key: String,
        title: Int,
        summary: Int,
        order: Int,
        selectable: Boolean = true,
    ) {
        val preference = preference(
            context,
            loader,
            "maihoku_xiaomi_sim${index + 1}_$key",
            title,
            summary,
        )
        setter(preference, "setSelectable", Boolean::class.javaPrimitiveType!!, selectable)
        add(category, preference, loader, order)
    }

    private fun installRow2(
        context: Context,
        loader: ClassLoader,
        category: Any,
        suffix: String,
        title: Int,
        summary: Int,
        order: Int,
        selectable: Boolean = true,
    ) {
        // Push keys carry no SIM number, since these rows are added only once.
        val preference = preference(context, loader, "maihoku_xiaomi_push_$suffix", title, summary)
        setter(preference, "setSelectable", Boolean::class.javaPrimitiveType!!, selectable)
        add(category, preference, loader, order)
    }

    /**
     * Only delegates to the controller, which finds its state by fragment; it does something only
     * after install has attached that fragment.
     */
    fun refreshConfigurationPage(
        fragment: Any,
        classLoader: ClassLoader,
        modulePackageName: String,
    ) {
        MiMessageSettingsController.refresh(fragment)
    }

    fun stopRuntimeRefresh(fragment: Any) = MiMessageSettingsController.stop(fragment)

    /**
     * Creates any preference type through its (Context, AttributeSet) constructor with null
     * attributes; non-persistent, so AndroidX stores no value for it in SharedPreferences.
     */
    private fun preference(
        context: Context,
        loader: ClassLoader,
        key: String?,
        title: Int,
        summary: Int?,
        type: String = PREFERENCE,
        vararg titleArguments: Any?,
    ): Any {
        val result = loader.loadClass(type).getConstructor(
            Context::class.java,
            AttributeSet::class.java,
        ).newInstance(context, null)
        key?.let { setter(result, "setKey", String::class.java, it) }
        setter(
            result,
            "setTitle",
            CharSequence::class.java,
            MessagingResources.text(context, title, *titleArguments),
        )
        summary?.let {
            setter(
                result,
                "setSummary",
                CharSequence::class.java,
                MessagingResources.text(context, it),
            )
        }
        setter(result, "setPersistent", Boolean::class.javaPrimitiveType!!, false)
        return result
    }

    // Inserts the child directly into the group's internal list, sorted by order,
    // and wires up parent and manager the way PreferenceGroup would.
    private fun add(
        group: Any,
        child: Any,
        loader: ClassLoader,
        order: Int,
        attachNow: Boolean = false,
    ) {
        val preferenceClass = loader.loadClass(PREFERENCE)
        val groupClass = loader.loadClass("androidx.preference.PreferenceGroup")
        setter(child, "setOrder", Int::class.javaPrimitiveType!!, order)
        // Exactly one List field declared on PreferenceGroup must exist; single throws if there
        // are none or several.
        val children = MessagingHostReflection.fields(group.javaClass).single {
            it.declaringClass == groupClass && List::class.java.isAssignableFrom(it.type)
        }.apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val values = children.get(group) as MutableList<Any?>
        // A child already in the list is left as it is, which makes add idempotent.
        if (values.contains(child)) return

        // Tells the child about its new parent, passing the group's shouldDisableDependents
        // result, or false when that is missing or not a Boolean.
        MessagingHostReflection.methods(child.javaClass).single {
            it.name == "onParentChanged" &&
                it.parameterTypes.contentEquals(arrayOf(preferenceClass, Boolean::class.javaPrimitiveType))
        }.apply { isAccessible = true }.invoke(
            child,
            group,
            invoke(group, "shouldDisableDependents") as? Boolean ?: false,
        )
        MessagingHostReflection.methods(preferenceClass).single {
            it.name == "getOrder" && it.parameterCount == 0
        }.apply { isAccessible = true }.let { orderMethod ->
            val insertAt = values.indexOfFirst { ((orderMethod.invoke(it) as Int) > order) }
            if (insertAt < 0) values.add(child) else values.add(insertAt, child)
        }
        // The manager, then the parent, then the optional onAttached; notifyHierarchyChanged makes
        // the group report the changed children.
        attach(child, checkNotNull(invoke(group, "getPreferenceManager")))
        setter(child, "assignParent", groupClass, group)
        if (attachNow) invoke(child, "onAttached")
        invoke(group, "notifyHierarchyChanged")
    }

    /**
     * Matches onAttachedToHierarchy by the manager's runtime class.
     */
    private fun attach(preference: Any, manager: Any) =
        setter(preference, "onAttachedToHierarchy", manager.javaClass, manager)

    internal fun onClick(preference: Any, loader: ClassLoader, action: () -> Unit) {
        // Finds the listener setter by name and parameter count alone and takes its single
        // parameter type as the listener interface.
        val setter = MessagingHostReflection.methods(preference.javaClass).single {
            it.name == "setOnPreferenceClickListener" && it.parameterCount == 1
        }.apply { isAccessible = true }
        val preferenceClass = loader.loadClass(PREFERENCE)
        // The listener interface comes from the host's class loader, so it is implemented by a proxy.
        val listener = Proxy.newProxyInstance(
            loader,
            arrayOf(setter.parameterTypes.single()),
        ) { proxy, method, arguments ->
            when {
                // Treats any boolean method that takes one Preference as the click callback; it
                // runs the action and returns true to mark the click handled.
                method.returnType == Boolean::class.javaPrimitiveType &&
                    method.parameterTypes.contentEquals(arrayOf(preferenceClass)) -> action().let { true }
                method.name == "toString" -> "MaiHokuPreferenceListener"
                method.name == "hashCode" -> System.identityHashCode(proxy)
                // Object methods are answered by identity, so the proxy equals only itself.
                method.name == "equals" -> proxy === arguments?.firstOrNull()
                else -> null
            }
        }
        setter.invoke(preference, listener)
    }

    /**
     * Returns null, without throwing, when the fragment has no findPreference(CharSequence).
     */
    internal fun find(fragment: Any, key: String): Any? {
        val finder = MessagingHostReflection.methods(fragment.javaClass).firstOrNull {
            it.name == "findPreference" && it.parameterTypes.contentEquals(arrayOf(CharSequence::class.java))
        } ?: return null
        return finder.apply { isAccessible = true }.invoke(fragment, key)
    }

    /**
     * Needs an exact parameter-type match and throws with the method name when none is found.
     */
    internal fun setter(target: Any, name: String, parameter: Class<*>, value: Any?) {
        val method = MessagingHostReflection.methods(target.javaClass).firstOrNull {
            it.name == name && it.parameterTypes.contentEquals(arrayOf(parameter))
        } ?: error("AOSP Preference.$name(${parameter.simpleName}) is unavailable")
        method.isAccessible = true
        method.invoke(target, value)
    }

    /**
     * Returns null both for a missing method and for a method that returns null, so callers can't
     * tell these apart.
     */
    private fun invoke(target: Any, name: String): Any? {
        val method = MessagingHostReflection.methods(target.javaClass).firstOrNull {
            it.name == name && it.parameterCount == 0
        } ?: return null
        method.isAccessible = true
        return method.invoke(target)
    }

    private fun fragmentContext(fragment: Any): Context =
        (invoke(fragment, "getContext") ?: invoke(fragment, "getActivity")) as? Context
            ?: error("AOSP settings fragment has no Context")
}
