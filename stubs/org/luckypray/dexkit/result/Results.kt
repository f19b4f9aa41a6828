// Stand-in for DexKit's results (the served AAR's native library loads only on Android).
// The data comes from the class files that DexKitBridge reads with ASM.
package org.luckypray.dexkit.result

import java.lang.reflect.Method

enum class FieldUsingType { Read, Write }

class ClassData internal constructor(val name: String, val superName: String?) {
    val methods = mutableListOf<MethodData>()

    fun getInstance(classLoader: ClassLoader): Class<*> = Class.forName(name, false, classLoader)
}

data class FieldData internal constructor(val declaredClassName: String, val name: String, val typeName: String) {
    internal var index: Map<String, ClassData> = emptyMap()

    /** Methods of the scanned classes that read this field. */
    val readers: List<MethodData>
        get() = index.values.flatMap { it.methods }.filter { method ->
            method.usingFields.any { it.field == this && it.usingType == FieldUsingType.Read }
        }
}

class UsingFieldData internal constructor(val field: FieldData, val usingType: FieldUsingType)

/** One method, known by class, name and descriptor; equal when those are. */
data class MethodData internal constructor(
    val declaredClassName: String,
    val name: String,
    val returnTypeName: String,
    val paramTypeNames: List<String>,
) {
    internal var index: Map<String, ClassData> = emptyMap()
    internal val invokeKeys = mutableListOf<MethodData>()
    val usingStrings = mutableListOf<String>()
    val usingFields = mutableListOf<UsingFieldData>()
    val opNames = mutableListOf<String>()

    val paramCount: Int get() = paramTypeNames.size
    val isConstructor: Boolean get() = name == "<init>"

    /** The called methods, as the scanned classes declare them where known. */
    val invokes: List<MethodData>
        get() = invokeKeys.map { call -> index[call.declaredClassName]?.methods?.firstOrNull { it == call } ?: call }

    fun getMethodInstance(classLoader: ClassLoader): Method {
        val type = Class.forName(declaredClassName, false, classLoader)
        return type.declaredMethods.first { method ->
            method.name == name &&
                method.returnType.typeName == returnTypeName &&
                method.parameterTypes.map { it.typeName } == paramTypeNames
        }
    }
}
