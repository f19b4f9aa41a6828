// Stand-in for DexKit's queries (the served AAR's native library loads only on Android).
package org.luckypray.dexkit.query

import org.luckypray.dexkit.query.matchers.ClassMatcher
import org.luckypray.dexkit.query.matchers.MethodMatcher

/**
 * Only a matcher; DexKit's FindMethod also offers search scopes such as searchPackages.
 */
class FindMethod {
    var matcher = MethodMatcher()
        private set

    fun matcher(value: MethodMatcher): FindMethod = apply { matcher = value }

    fun matcher(init: MethodMatcher.() -> Unit): FindMethod = apply { matcher = MethodMatcher().apply(init) }

    companion object {
        @JvmStatic
        fun create() = FindMethod()
    }
}

class FindClass {
    var matcher = ClassMatcher()
        private set

    fun matcher(init: ClassMatcher.() -> Unit): FindClass = apply { matcher = ClassMatcher().apply(init) }
}
