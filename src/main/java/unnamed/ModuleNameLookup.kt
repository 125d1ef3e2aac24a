/*
 * Resolves three reflective methods once, Class.getModule, Module.getDescriptor and
 * ModuleDescriptor.name, and caches them in cachedHolder. getModuleName then chains them on the
 * continuation's class. If resolution throws, the FAILED marker is cached and every later call
 * returns null at once. A null module, a null descriptor or a non-String name also gives null.
 */
package unnamed

import java.lang.reflect.Method
import kotlin.coroutines.Continuation

// Reads the JPMS module name of a continuation's class by reflection; null where modules are unavailable.
internal object ModuleNameLookup {
    fun getModuleName(
        continuation: Continuation<Any?>
    ): String? {
        val methods = cachedHolder ?: resolveMethods(
            continuation
        )
        if (methods === FAILED) return null
        val getModule = methods.getModuleMethod
        val module: Any? = if (getModule == null) null else getModule.invoke(
            continuation.javaClass
        )
        if (module == null) return null
        val getModuleDescriptor = methods.getDescriptorMethod
        val descriptor = if (getModuleDescriptor == null) null else getModuleDescriptor.invoke(
            module
        )
        if (descriptor == null) return null
        val getModuleName = methods.nameMethod
        val name = if (getModuleName == null) null else getModuleName.invoke(
            descriptor
        )
        return if (name is String) name else null
    }

    private var cachedHolder: MethodHolder? = null

    private fun resolveMethods(
        continuation: Continuation<Any?>
    ): MethodHolder {
        try {
            val getModuleMethod: Method = Class::class.java.getDeclaredMethod("getModule")
            // Loaded through the continuation's own class loader; a class in an unnamed module has
            // a null descriptor, so it ends at the null check.
            val descriptorMethod = continuation.javaClass.classLoader.loadClass("java.lang.Module")
                .getDeclaredMethod("getDescriptor")
            val nameMethod = continuation.javaClass.classLoader.loadClass("java.lang.module.ModuleDescriptor")
                .getDeclaredMethod("name")
            val resolvedMethods = MethodHolder(getModuleMethod, descriptorMethod, nameMethod)
            cachedHolder = resolvedMethods
            return resolvedMethods
        } catch (e: Exception) {
            cachedHolder = FAILED
            return FAILED
        }
    }

    // Marker cached when the module API cannot be resolved.
    private val FAILED: MethodHolder =
        MethodHolder(null, null, null)

    private class MethodHolder(
        val getModuleMethod: Method?,
        val getDescriptorMethod: Method?,
        val nameMethod: Method?
    )
}
