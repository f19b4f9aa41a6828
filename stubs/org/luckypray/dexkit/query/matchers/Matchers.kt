// Stand-in for DexKit's matchers (the served AAR's native library loads only on Android).
// Only the members this module calls.
package org.luckypray.dexkit.query.matchers

import org.luckypray.dexkit.result.MethodData

class MethodMatcher {
    var returnType: String? = null
    var paramTypes: List<String>? = null
    private val strings = mutableListOf<String>()

    fun paramTypes(vararg types: String): MethodMatcher = apply { paramTypes = types.toList() }

    fun usingStrings(vararg values: String): MethodMatcher = apply { strings += values }

    /** A method matches when every given part matches; strings match by containment. */
    fun matches(method: MethodData): Boolean =
        (returnType == null || returnType == method.returnTypeName) &&
            (paramTypes == null || paramTypes == method.paramTypeNames) &&
            strings.all { wanted -> method.usingStrings.any { it.contains(wanted) } }

    companion object {
        @JvmStatic
        fun create() = MethodMatcher()
    }
}

class MethodsMatcher {
    internal val matchers = mutableListOf<MethodMatcher>()

    fun add(init: MethodMatcher.() -> Unit) {
        matchers += MethodMatcher().apply(init)
    }
}

class ClassMatcher {
    private var methods = MethodsMatcher()

    fun methods(init: MethodsMatcher.() -> Unit) {
        methods = MethodsMatcher().apply(init)
    }

    /** A class matches when each added method matcher finds one of its methods. */
    fun matches(classMethods: List<MethodData>): Boolean =
        methods.matchers.all { matcher -> classMethods.any(matcher::matches) }
}
