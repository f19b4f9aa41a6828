/*
 * Reads the module's string resources from any context. Inside a host process it opens the module
 * APK's resources, and in the module's own process it uses the context's.
 */
package io.github.prireno.maihoku.hook

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Resources

/** The module's own resources, read from the module's APK inside a host process. */
object ModuleResources {
    /**
     * Written when a HookRuntime is created and read from whatever thread resolves a string.
     */
    @Volatile
    internal var moduleInfo: ApplicationInfo? = null

    fun resources(context: Context): Resources {
        val info = moduleInfo
        // Until moduleInfo is set, the context's own resources are used.
        if (info == null || info.packageName == context.packageName) return context.resources
        return context.packageManager.getResourcesForApplication(info)
    }

    fun text(context: Context, id: Int, vararg args: Any?): String =
        if (args.isEmpty()) resources(context).getString(id) else resources(context).getString(id, *args)
}
