/*
 * Exercises HookRuntime's hook helpers on two small classes defined here. runtime() builds a
 * MaiHokuModule over the Robolectric application and a HookRuntime on that app's class loader. The
 * tests check that before and after blocks change arguments and results, and that a second hook
 * under an existing key is not installed. They also check that an around block can answer alone,
 * or swap an argument and proceed into the hooked body once.
 */
package io.github.prireno.maihoku.hook

import io.github.libxposed.api.ModuleLoadedParam
import io.github.libxposed.api.XposedFramework
import io.github.prireno.maihoku.MaiHokuModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

open class Greeter {
    fun greet(name: String): String = "hello $name"

    open fun shout(name: String): String = "HEY $name"
}

class LoudGreeter : Greeter() {
    /**
     * Counts how often the override's body ran, so the test can see proceed() does not run it
     * again.
     */
    var calls = 0

    override fun shout(name: String): String = super.shout(name).also { calls++ }
}

@RunWith(RobolectricTestRunner::class)
class HookRuntimeTest {
    private fun runtime(): HookRuntime {
        val app = RuntimeEnvironment.getApplication()
        val module = MaiHokuModule(XposedFramework(app.applicationInfo), ModuleLoadedParam(false, app.packageName))
        return HookRuntime(module, app.packageName, app.classLoader, app.applicationInfo)
    }

    @Test
    fun beforeAndAfterBlocksChangeTheCall() {
        val hooks = runtime().hooks
        hooks.method(Greeter::class.java.getDeclaredMethod("greet", String::class.java), "test.greet") {
            before { args[0] = "${arg(0)}!" }
            after { result = "$result (${thisObject?.javaClass?.simpleName})" }
        }
        // A second hook under the same key is not installed.
        hooks.method(Greeter::class.java.getDeclaredMethod("greet", String::class.java), "test.greet") {
            after { result = "replaced" }
        }
        // "ann" becomes "ann!" in before, and after appends the class name; the absence of
        // "replaced" shows the second hook was not installed.
        assertEquals("hello ann! (Greeter)", Greeter().greet("ann"))
    }

    @Test
    fun aroundReplacesArgumentsAndProceedsOrAnswersAlone() {
        runtime().hooks.around(Greeter::class.java.getDeclaredMethod("shout", String::class.java), "test.shout") {
            if (arg(0) == "skip") return@around "skipped"
            replaceArg(0, "bob")
            "${proceed()}?"
        }
        assertEquals("HEY bob?", Greeter().shout("ann"))
        // "skip" returns before proceed(), so the original body never runs.
        assertEquals("skipped", Greeter().shout("skip"))
        // proceed() runs the hooked body itself, not the subclass override a second time.
        val loud = LoudGreeter()
        // LoudGreeter.shout reaches the hooked Greeter.shout through super, so the name is still
        // swapped and the question mark added.
        assertEquals("HEY bob?", loud.shout("ann"))
        assertEquals(1, loud.calls)
    }
}
