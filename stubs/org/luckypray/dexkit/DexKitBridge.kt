// Stand-in for DexKit's bridge: the served AAR's native library loads only on Android, so this
// one reads the class files of the given loader's own code (its class folders) or of the given
// jar with ASM, and answers the called queries from their strings, types, calls and fields.
package org.luckypray.dexkit

import java.io.File
import java.net.URLClassLoader
import java.util.zip.ZipFile
import org.luckypray.dexkit.query.FindClass
import org.luckypray.dexkit.query.FindMethod
import org.luckypray.dexkit.result.ClassData
import org.luckypray.dexkit.result.FieldData
import org.luckypray.dexkit.result.FieldUsingType
import org.luckypray.dexkit.result.MethodData
import org.luckypray.dexkit.result.UsingFieldData
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.Handle
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class DexKitBridge private constructor(private val classes: Map<String, ClassData>) : AutoCloseable {

    fun findMethod(query: FindMethod): List<MethodData> =
        classes.values.flatMap { it.methods }.filter(query.matcher::matches)

    fun findMethod(init: FindMethod.() -> Unit): List<MethodData> = findMethod(FindMethod().apply(init))

    fun findClass(init: FindClass.() -> Unit): List<ClassData> {
        val query = FindClass().apply(init)
        return classes.values.filter { query.matcher.matches(it.methods) }
    }

    fun getClassData(name: String): ClassData? = classes[name]

    /**
     * Empty here; in DexKit, close releases the native bridge.
     */
    override fun close() {}

    companion object {
        /**
         * useMemoryDexFile is ignored: class folders from the loader's URLs, or else the JVM class
         * path, are scanned, where DexKit reads the dex files of the loader's APK.
         */
        @JvmStatic
        fun create(classLoader: ClassLoader, @Suppress("UNUSED_PARAMETER") useMemoryDexFile: Boolean): DexKitBridge {
            val urls = (classLoader as? URLClassLoader)?.urLs?.map { File(it.toURI()) }.orEmpty()
            val paths = urls.ifEmpty { System.getProperty("java.class.path").split(File.pathSeparator).map(::File) }
            return scan(paths.filter(File::isDirectory))
        }

        /**
         * Reads the file as a zip of .class entries, not the dex files DexKit reads from an APK.
         */
        @JvmStatic
        fun create(apkPath: String): DexKitBridge = scan(listOf(File(apkPath)))

        private fun scan(roots: List<File>): DexKitBridge {
            val classes = LinkedHashMap<String, ClassData>()
            for (root in roots) {
                if (root.isDirectory) {
                    root.walkTopDown().filter { it.isFile && it.name.endsWith(".class") }
                        .forEach { read(it.readBytes(), classes) }
                } else if (root.isFile) {
                    ZipFile(root).use { zip ->
                        zip.entries().asSequence().filter { it.name.endsWith(".class") }
                            .forEach { read(zip.getInputStream(it).readBytes(), classes) }
                    }
                }
            }
            classes.values.forEach { type ->
                type.methods.forEach { method ->
                    method.index = classes
                    method.usingFields.forEach { it.field.index = classes }
                }
            }
            return DexKitBridge(classes)
        }

        private fun read(bytes: ByteArray, classes: MutableMap<String, ClassData>) {
            ClassReader(bytes).accept(
                object : ClassVisitor(Opcodes.ASM9) {
                    lateinit var type: ClassData

                    override fun visit(version: Int, access: Int, name: String, signature: String?, superName: String?, interfaces: Array<out String>?) {
                        type = ClassData(name.replace('/', '.'), superName?.replace('/', '.'))
                        classes[type.name] = type
                    }

                    override fun visitMethod(access: Int, name: String, descriptor: String, signature: String?, exceptions: Array<out String>?): MethodVisitor {
                        val method = methodData(type.name, name, descriptor)
                        type.methods += method
                        return MethodReader(method)
                    }
                },
                ClassReader.SKIP_FRAMES,
            )
        }

        private fun methodData(owner: String, name: String, descriptor: String) = MethodData(
            owner,
            name,
            Type.getReturnType(descriptor).className,
            Type.getArgumentTypes(descriptor).map { it.className },
        )
    }

    private class MethodReader(private val method: MethodData) : MethodVisitor(Opcodes.ASM9) {
        override fun visitLdcInsn(value: Any?) {
            if (value is String) method.usingStrings += value
        }

        override fun visitInvokeDynamicInsn(name: String, descriptor: String, handle: Handle, vararg arguments: Any?) {
            // String templates keep their constant parts in the bootstrap recipe.
            arguments.filterIsInstance<String>().forEach { method.usingStrings += it }
        }

        override fun visitMethodInsn(opcode: Int, owner: String, name: String, descriptor: String, isInterface: Boolean) {
            method.invokeKeys += methodData(owner.replace('/', '.'), name, descriptor)
        }

        override fun visitFieldInsn(opcode: Int, owner: String, name: String, descriptor: String) {
            val usage = if (opcode == Opcodes.PUTFIELD || opcode == Opcodes.PUTSTATIC) FieldUsingType.Write else FieldUsingType.Read
            method.usingFields += UsingFieldData(FieldData(owner.replace('/', '.'), name, Type.getType(descriptor).className), usage)
        }

        override fun visitInsn(opcode: Int) {
            // Only IXOR and LXOR get the dex names DexKit reports; other operand-free JVM opcodes
            // become op- plus their number.
            method.opNames += when (opcode) {
                Opcodes.IXOR -> "xor-int"
                Opcodes.LXOR -> "xor-long"
                else -> "op-$opcode"
            }
        }
    }
}
