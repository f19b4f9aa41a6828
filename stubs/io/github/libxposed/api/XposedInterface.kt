// Stand-in for the libxposed framework API (the framework is not served and not on these machines).
// Only the members this module calls; the hooks really run, through XposedFramework.
package io.github.libxposed.api

import android.content.pm.ApplicationInfo
import java.lang.reflect.Executable

/** What the framework offers a loaded module. */
interface XposedInterface {
    val moduleApplicationInfo: ApplicationInfo

    /** Installs [hooker] on [executable]; its callbacks run around every later call. */
    fun hook(executable: Executable, hooker: Hooker): Unhooker

    /** Calls the original body of [executable], bypassing the hooks once. */
    fun invokeOrigin(executable: Executable, thisObject: Any?, args: Array<Any?>): Any?

    fun log(message: String)

    interface Hooker {
        fun before(callback: HookCallback) {}
        fun after(callback: HookCallback) {}
    }

    fun interface Unhooker {
        fun unhook()
    }

    /** One call of a hooked executable as the callbacks see it. */
    class HookCallback(val executable: Executable, val thisObject: Any?, val args: Array<Any?>) {
        var result: Any? = null
            set(value) {
                field = value
                throwable = null
                isSkipped = true
            }
        var throwable: Throwable? = null
        var isSkipped = false
            internal set

        fun throwAndSkip(error: Throwable) {
            throwable = error
            isSkipped = true
        }
    }
}

/** What the framework tells a module when it is created in a process. */
class ModuleLoadedParam(val isSystemServer: Boolean, val processName: String)

/** Sent for each package loaded into the process. */
class PackageLoadedParam(
    val packageName: String,
    val applicationInfo: ApplicationInfo,
    val classLoader: ClassLoader,
    val isFirstPackage: Boolean,
)

/** Sent once in system_server, before its services start. */
class SystemServerLoadedParam(val classLoader: ClassLoader)

/** Base of a module's entry class: the framework creates it with its interface and calls the callbacks. */
abstract class XposedModule(base: XposedInterface, param: ModuleLoadedParam) : XposedInterface by base {
    open fun onPackageLoaded(param: PackageLoadedParam) {}
    open fun onSystemServerLoaded(param: SystemServerLoadedParam) {}
}
