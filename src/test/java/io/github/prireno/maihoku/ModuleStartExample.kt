package io.github.prireno.maihoku

import io.github.libxposed.api.SystemServerLoadedParam
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Starts the module as the framework would, once per host package and once in system_server,
 * with the running app's class loader, and prints the module's log. Run it with the README's
 * start command.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleStartExample {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        listOf(MaiHokuModule.SETTINGS, MaiHokuModule.GOOGLE_ONE, MaiHokuModule.GOOGLE_MESSAGES, MaiHokuModule.AOSP_MESSAGING)
            .forEach { ModuleHost.load(it) }
        val loader = RuntimeEnvironment.getApplication().classLoader
        ModuleHost.load("android", isSystemServer = true).forEach { it.onSystemServerLoaded(SystemServerLoadedParam(loader)) }
    }
}
