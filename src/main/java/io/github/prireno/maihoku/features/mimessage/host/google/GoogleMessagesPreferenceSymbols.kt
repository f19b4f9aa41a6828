/*
 * Finds the setter methods of the host app's androidx Preference class by their bytecode shape
 * rather than by name, and returns them as accessible reflection handles. resolve opens a DexKit
 * bridge and lets resolveData match the title, summary, enabled and optional icon-space methods as
 * MethodData. It then turns each match into a Method through the runtime class loader. Summary
 * must be matched first, because the no-arg method it calls is taken as the refresh method that
 * the enabled and icon-space checks depend on.
 */
package io.github.prireno.maihoku.features.mimessage.host.google

import io.github.prireno.maihoku.hook.HookRuntime
import java.lang.reflect.Method
import org.luckypray.dexkit.DexKitBridge
import org.luckypray.dexkit.result.FieldUsingType
import org.luckypray.dexkit.result.MethodData

internal data class GoogleMessagesPreferenceSymbols(
    val setTitle: Method,
    val setSummary: Method,
    val setEnabled: Method,
    val clearIconSpace: Method?,
) {
    companion object {
        /**
         * A missing icon-space match leaves clearIconSpace null, while a missing or ambiguous
         * required match makes single throw inside resolveData, so resolve fails.
         */
        fun resolve(runtime: HookRuntime): GoogleMessagesPreferenceSymbols {
            return runtime.dexKit.useBridge { bridge ->
                resolveData(bridge).let { data ->
                    GoogleMessagesPreferenceSymbols(
                        setTitle = data.title.getMethodInstance(runtime.classLoader).apply {
                            isAccessible = true
                        },
                        setSummary = data.summary.getMethodInstance(runtime.classLoader).apply {
                            isAccessible = true
                        },
                        setEnabled = data.enabled.getMethodInstance(runtime.classLoader).apply {
                            isAccessible = true
                        },
                        clearIconSpace = data.clearIconSpace
                            ?.getMethodInstance(runtime.classLoader)
                            ?.apply { isAccessible = true },
                    )
                }
            }
        }

        internal fun resolveData(bridge: DexKitBridge): ResolvedData {
            // If the class is absent from the dex, checkNotNull throws IllegalStateException
            // instead of letting later lookups fail on null.
            val preference = checkNotNull(bridge.getClassData("androidx.preference.Preference"))
            val methods = preference.methods

            // The summary and title setters share the void(CharSequence) signature, so only the
            // SummaryProvider error string tells them apart.
            val summary = methods.single { method ->
                method.returnTypeName == "void" &&
                    method.paramTypeNames == listOf("java.lang.CharSequence") &&
                    method.usingStrings.contains("Preference already has a SummaryProvider set.")
            }
            // This expects the summary setter to call exactly one void no-arg method on
            // Preference; zero or several such calls make single throw.
            val refresh = summary.invokes.single { method ->
                method.declaredClassName == preference.name &&
                    method.returnTypeName == "void" &&
                    method.paramCount == 0
            }
            // Once summary is excluded, exactly one void(CharSequence) method may remain, or
            // single throws.
            val title = methods.single { method ->
                method != summary &&
                    method.returnTypeName == "void" &&
                    method.paramTypeNames == listOf("java.lang.CharSequence")
            }
            // Among the void(boolean) methods, the one kept must call refresh, a boolean getter
            // and a void(boolean) method on Preference, must have no xor-int opcode, and must
            // write exactly one boolean field.
            val enabled = methods.single { method ->
                method.returnTypeName == "void" &&
                    method.paramTypeNames == listOf("boolean") &&
                    refresh in method.invokes &&
                    method.invokes.any {
                        it.declaredClassName == preference.name &&
                            it.returnTypeName == "boolean" &&
                            it.paramCount == 0
                    } &&
                    method.invokes.any {
                        it.declaredClassName == preference.name &&
                            it.returnTypeName == "void" &&
                            it.paramTypeNames == listOf("boolean")
                    } &&
                    method.opNames.none { it.startsWith("xor-int") } &&
                    method.usingFields.count { field ->
                        field.usingType == FieldUsingType.Write &&
                            field.field.typeName == "boolean"
                    } == 1
            }
            // Optional: a no-arg method that writes exactly one boolean field read elsewhere only by itself,
            // constructors or non-boolean single-arg setters.
            val clearIconSpace = methods.singleOrNull { method ->
                if (
                    method.returnTypeName != "void" ||
                    method.paramCount != 0 ||
                    refresh !in method.invokes
                ) {
                    // This cheap signature check runs before the field-usage scan.
                    return@singleOrNull false
                }

                // singleOrNull gives null for zero writes and also for two or more, so either case
                // rejects the candidate.
                val write = method.usingFields.asSequence().filter {
                    it.usingType == FieldUsingType.Write
                }.singleOrNull() ?: return@singleOrNull false
                // Every reader of the written field must be this method, a constructor, or a void
                // single-argument method whose parameter is not boolean.
                write.field.typeName == "boolean" &&
                    write.field.readers.all { reader ->
                        reader == method ||
                            reader.isConstructor ||
                            (reader.returnTypeName == "void" &&
                                reader.paramCount == 1 &&
                                reader.paramTypeNames.single() != "boolean")
                    }
            }
            return ResolvedData(title, summary, enabled, clearIconSpace)
        }
    }

    /**
     * Holds unbound MethodData so the matching can run on the bridge alone, before any class
     * loader is involved.
     */
    internal data class ResolvedData(
        val title: MethodData,
        val summary: MethodData,
        val enabled: MethodData,
        val clearIconSpace: MethodData?,
    )
}
