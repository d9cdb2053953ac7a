// Stand-in for the IntelliJ Platform's com.intellij.psi.util.CachedValuesManager: cached values whose file dependencies
// (VirtualFiles, Paths, Files) are checked by their modification time and size, and whose document dependencies by
// their text.
package com.intellij.psi.util

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class CachedValuesManager private constructor() {
  fun <T> createCachedValue(provider: CachedValueProvider<T>): CachedValue<T> = FileCachedValue(provider)

  fun <T> createCachedValue(provider: CachedValueProvider<T>, trackValue: Boolean): CachedValue<T> = FileCachedValue(provider)

  private val onHolders = java.util.WeakHashMap<Any, MutableMap<Any, CachedValue<*>>>()

  /** The value that [provider] computes for [holder], kept on it (one per provider class) while its dependencies stand. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(holder: Any, provider: CachedValueProvider<T>): T = cached(holder, provider.javaClass, provider) as T

  /** The value that [provider] computes for [holder], kept on it under [key] while its dependencies stand. */
  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(holder: Any, key: com.intellij.openapi.util.Key<CachedValue<T>>, provider: CachedValueProvider<out T?>, trackValue: Boolean): T? =
    cached(holder, key, provider as CachedValueProvider<T>)

  @Suppress("UNCHECKED_CAST")
  private fun <T> cached(holder: Any, key: Any, provider: CachedValueProvider<T>): T? =
    synchronized(onHolders) { onHolders.getOrPut(holder) { HashMap() }.getOrPut(key) { createCachedValue(provider) } as CachedValue<T?> }.value

  private class FileCachedValue<T>(private val provider: CachedValueProvider<T>) : CachedValue<T> {
    private var computed: Pair<T, List<Pair<Any, Any?>>>? = null

    override val value: T
      get() = synchronized(this) {
        computed?.takeIf { (_, deps) -> deps.all { (dep, stamp) -> stampOf(dep) == stamp } }?.first
          ?: provider.compute().let { result ->
            @Suppress("UNCHECKED_CAST")
            val value = result?.value as T
            computed = value to result?.dependencyItems.orEmpty().map { it to stampOf(it) }
            value
          }
      }

    override fun hasUpToDateValue() = synchronized(this) { computed?.second?.all { (dep, stamp) -> stampOf(dep) == stamp } == true }

    private fun stampOf(dependency: Any): Any? = when (dependency) {
      is VirtualFile -> pathStamp(dependency.toNioPath())
      is Path -> pathStamp(dependency)
      is File -> pathStamp(dependency.toPath())
      is Document -> dependency.text
      is com.intellij.openapi.util.ModificationTracker -> dependency.modificationCount
      else -> null
    }

    private fun pathStamp(path: Path): Any? = runCatching { Files.getLastModifiedTime(path).toMillis() to Files.size(path) }.getOrNull()
  }

  companion object {
    private val instance = CachedValuesManager()

    @JvmStatic fun getManager(project: Project): CachedValuesManager = instance

    private val onElements = java.util.WeakHashMap<com.intellij.psi.PsiElement, MutableMap<com.intellij.openapi.util.Key<*>, CachedValue<*>>>()

    /** The value that [provider] computes for [element], kept on the element under [key] while its dependencies stand. */
    @JvmStatic fun <T> getCachedValue(element: com.intellij.psi.PsiElement, key: com.intellij.openapi.util.Key<CachedValue<T>>, provider: () -> CachedValueProvider.Result<out T?>?): T? {
      @Suppress("UNCHECKED_CAST")
      val cached = synchronized(onElements) {
        onElements.getOrPut(element) { HashMap() }.getOrPut(key) { instance.createCachedValue(CachedValueProvider { provider() as CachedValueProvider.Result<T?>? }) } as CachedValue<T?>
      }
      return cached.value
    }
  }
}
