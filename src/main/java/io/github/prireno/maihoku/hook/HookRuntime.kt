package io.github.prireno.maihoku.hook

import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.lang.reflect.Executable
import java.util.concurrent.ConcurrentHashMap
import org.luckypray.dexkit.DexKitBridge

/** What a hook gets in one host process: the framework, the host's loader and the helpers. */
class HookRuntime(
    val module: XposedModule,
    val packageName: String,
    val classLoader: ClassLoader,
    val moduleInfo: ApplicationInfo,
) {
    val hooks = Hooks(module)
    val dexKit = DexKit(classLoader)

    init {
        ModuleResources.moduleInfo = moduleInfo
    }

    /** The state of one hooked call, as before, after and around blocks see it. */
    open class Call internal constructor(internal val callback: XposedInterface.HookCallback) {
        val thisObject: Any? get() = callback.thisObject
        /** The call's arguments; setting one in a before block changes what the original receives. */
        val args: MutableList<Any?> = object : java.util.AbstractList<Any?>() {
            override val size: Int get() = callback.args.size
            override fun get(index: Int): Any? = callback.args[index]
            override fun set(index: Int, element: Any?): Any? = callback.args[index].also { callback.args[index] = element }
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> arg(index: Int): T = args[index] as T

        @JvmName("argAny")
        fun arg(index: Int): Any? = args[index]

        /** Setting the result in a before block skips the original call. */
        var result: Any?
            get() = callback.result
            set(value) {
                callback.result = value
            }
    }

    class MethodHook internal constructor() {
        internal var before: (Call.() -> Unit)? = null
        internal var after: (Call.() -> Unit)? = null

        fun before(block: Call.() -> Unit) {
            before = block
        }

        fun after(block: Call.() -> Unit) {
            after = block
        }
    }

    /** An around block: its value is the call's result; proceed() runs the original. */
    class AroundCall internal constructor(callback: XposedInterface.HookCallback, private val module: XposedModule) :
        Call(callback) {
        fun proceed(): Any? = module.invokeOrigin(callback.executable, callback.thisObject, callback.args)

        fun replaceArg(index: Int, value: Any?) {
            callback.args[index] = value
        }
    }

    /** Installs hooks through the framework, at most one per key in the process. */
    class Hooks internal constructor(private val module: XposedModule) {
        private companion object {
            val installed: MutableSet<String> = ConcurrentHashMap.newKeySet()
        }

        fun method(executable: Executable, id: String, block: MethodHook.() -> Unit) {
            if (!installed.add(id)) return
            val spec = MethodHook().apply(block)
            module.hook(executable, object : XposedInterface.Hooker {
                override fun before(callback: XposedInterface.HookCallback) {
                    spec.before?.invoke(Call(callback))
                }

                override fun after(callback: XposedInterface.HookCallback) {
                    spec.after?.invoke(Call(callback))
                }
            })
        }

        fun around(executable: Executable, id: String, block: AroundCall.() -> Any?) {
            if (!installed.add(id)) return
            module.hook(executable, object : XposedInterface.Hooker {
                override fun before(callback: XposedInterface.HookCallback) {
                    try {
                        callback.result = AroundCall(callback, module).block()
                    } catch (error: Throwable) {
                        callback.throwAndSkip(error)
                    }
                }
            })
        }
    }

    /** Opens a DexKit bridge over the host's code and closes it after the block. */
    class DexKit internal constructor(private val classLoader: ClassLoader) {
        fun <T> useBridge(block: (DexKitBridge) -> T): T = DexKitBridge.create(classLoader, true).use(block)

        fun <T> useBridgeForPath(path: String, block: (DexKitBridge) -> T): T = DexKitBridge.create(path).use(block)
    }
}
