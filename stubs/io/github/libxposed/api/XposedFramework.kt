// Stand-in for the libxposed framework host (not served, and no device here). It does the
// framework's part: reads the module's registration, creates the entry class, hands it the
// loaded packages, and applies hooks to classes of this JVM through a Java agent.
package io.github.libxposed.api

import android.content.pm.ApplicationInfo
import android.util.Log
import java.lang.instrument.Instrumentation
import java.lang.invoke.MethodHandles
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import net.bytebuddy.agent.ByteBuddyAgent
import net.bytebuddy.agent.builder.AgentBuilder
import net.bytebuddy.asm.Advice
import net.bytebuddy.description.method.MethodDescription
import net.bytebuddy.matcher.ElementMatchers

class XposedFramework(override val moduleApplicationInfo: ApplicationInfo) : XposedInterface {

    override fun hook(executable: Executable, hooker: XposedInterface.Hooker): XposedInterface.Unhooker {
        val key = keyOf(executable)
        val hookers = HookDispatch.register(key, executable)
        hookers += hooker
        instrument(executable.declaringClass)
        return XposedInterface.Unhooker { hookers.remove(hooker) }
    }

    override fun invokeOrigin(executable: Executable, thisObject: Any?, args: Array<Any?>): Any? {
        HookDispatch.bypassOnce(keyOf(executable))
        try {
            return when (executable) {
                // The original body of this very method, not an override that a virtual call
                // would run a second time.
                is Method -> if (Modifier.isStatic(executable.modifiers)) {
                    executable.apply { isAccessible = true }.invoke(null, *args)
                } else {
                    MethodHandles.privateLookupIn(executable.declaringClass, MethodHandles.lookup())
                        .unreflectSpecial(executable, executable.declaringClass)
                        .bindTo(thisObject)
                        .invokeWithArguments(*args)
                }
                is Constructor<*> -> executable.apply { isAccessible = true }.newInstance(*args)
                else -> error("Unsupported executable $executable")
            }
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
    }

    override fun log(message: String) {
        Log.i("XposedFramework", message)
    }

    /** Creates each entry class that the module registers in META-INF/xposed/java_init.list. */
    fun loadModules(loader: ClassLoader, param: ModuleLoadedParam): List<XposedModule> =
        loader.getResources(INIT_LIST).toList()
            .flatMap { url -> url.readText().lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") } }
            .distinct()
            .map { name ->
                loader.loadClass(name)
                    .getConstructor(XposedInterface::class.java, ModuleLoadedParam::class.java)
                    .newInstance(this, param) as XposedModule
            }

    companion object {
        const val INIT_LIST = "META-INF/xposed/java_init.list"
        private val instrumented = ConcurrentHashMap.newKeySet<Class<*>>()
        private val instrumentation: Instrumentation by lazy { ByteBuddyAgent.install() }

        private fun keyOf(executable: Executable): String = when (executable) {
            is Method -> "${executable.declaringClass.name} ${executable.name} ${MethodDescription.ForLoadedMethod(executable).descriptor}"
            is Constructor<*> -> "${executable.declaringClass.name} <init> ${MethodDescription.ForLoadedConstructor(executable).descriptor}"
            else -> error("Unsupported executable $executable")
        }

        private fun hooked(type: String) = ElementMatchers.isDeclaredBy<MethodDescription>(ElementMatchers.named(type))
            .and(net.bytebuddy.matcher.ElementMatcher<MethodDescription> { method ->
                val name = if (method.isConstructor) "<init>" else method.name
                HookDispatch.HOOKS.containsKey("$type $name ${method.descriptor}")
            })

        @Synchronized
        private fun instrument(type: Class<*>) {
            if (!instrumented.add(type)) {
                instrumentation.retransformClasses(type)
                return
            }
            val matcher = hooked(type.name)
            AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.TypeStrategy.Default.REDEFINE)
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly())
                .ignore(ElementMatchers.none())
                .type(ElementMatchers.`is`(type))
                .transform { builder, _, _, _, _ ->
                    builder
                        .visit(Advice.to(HookDispatch.MethodEnter::class.java, HookDispatch.VoidExit::class.java).on(ElementMatchers.isMethod<MethodDescription>().and(ElementMatchers.returns(Void.TYPE)).and(matcher)))
                        .visit(Advice.to(HookDispatch.MethodEnter::class.java, HookDispatch.ValueExit::class.java).on(ElementMatchers.isMethod<MethodDescription>().and(ElementMatchers.not(ElementMatchers.returns(Void.TYPE))).and(matcher)))
                        .visit(Advice.to(HookDispatch.ConstructorAdvice::class.java).on(ElementMatchers.isConstructor<MethodDescription>().and(matcher)))
                }
                .installOn(instrumentation)
        }
    }
}
