package io.github.prireno.maihoku

import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.PackageLoadedParam
import io.github.libxposed.api.XposedFramework
import io.github.libxposed.api.XposedModule
import org.robolectric.RuntimeEnvironment

/** Does the framework's part for tests: loads the registered entry class and hands it a package. */
object ModuleHost {
    fun load(packageName: String, isSystemServer: Boolean = false): List<XposedModule> {
        val app = RuntimeEnvironment.getApplication()
        val framework = XposedFramework(app.applicationInfo)
        val modules = framework.loadModules(app.classLoader, ModuleLoadedParam(isSystemServer, packageName))
        modules.forEach { it.onPackageLoaded(PackageLoadedParam(packageName, app.applicationInfo, app.classLoader, true)) }
        return modules
    }
}
