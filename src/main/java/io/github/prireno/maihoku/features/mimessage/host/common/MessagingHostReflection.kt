package io.github.prireno.maihoku.features.mimessage.host.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Field
import java.lang.reflect.Method

/** Reflection over host classes, whose members are obfuscated or hidden. */
object MessagingHostReflection {
    /** The Activity behind [context], unwrapping ContextWrappers. */
    fun activity(context: Context): Activity? {
        val visited = HashSet<Context>()
        var current: Context? = context
        // The visited set ends the walk if a wrapper chain loops back on itself.
        while (current != null && visited.add(current)) {
            if (current is Activity) return current
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    /** Declared fields of [type] and of its superclasses, the class's own first. */
    fun fields(type: Class<*>): List<Field> = hierarchy(type).flatMap { it.declaredFields.asList() }

    /** Declared methods of [type] and of its superclasses, the class's own first. */
    fun methods(type: Class<*>): List<Method> = hierarchy(type).flatMap { it.declaredMethods.asList() }

    private fun hierarchy(type: Class<*>): List<Class<*>> = generateSequence(type) { it.superclass }.toList()
}
