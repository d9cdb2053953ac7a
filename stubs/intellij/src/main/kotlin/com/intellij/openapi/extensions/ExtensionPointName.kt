// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.ExtensionPointName.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl

/** The application's extensions of the extension point [name], created on first use, in plugin.xml order. */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = area().getExtensions(name) as List<T>

  @Suppress("UNCHECKED_CAST")
  fun getExtensions(): Array<T> {
    val list = extensionList
    val array = java.lang.reflect.Array.newInstance(area().pointClass(name) ?: Any::class.java, list.size) as Array<Any>
    list.forEachIndexed { i, extension -> array[i] = extension }
    return array as Array<T>
  }

  /** The extensions for [project]'s area: this host keeps every extension in the application's. */
  fun getExtensions(project: com.intellij.openapi.project.Project?): Array<T> = getExtensions()

  fun hasAnyExtensions(): Boolean = extensionList.isNotEmpty()

  val extensions: Array<T>
    @JvmName("extensionsArray") get() = getExtensions()

  fun <V : T> findExtension(instanceOf: Class<V>): V? = extensionList.firstOrNull { instanceOf.isInstance(it) }?.let(instanceOf::cast)

  fun <V : T> findExtensionOrFail(instanceOf: Class<V>): V =
    findExtension(instanceOf) ?: throw IllegalStateException("No extension of $name is a ${instanceOf.name}")

  fun findFirstSafe(predicate: (T) -> Boolean): T? = extensionList.firstOrNull { runCatching { predicate(it) }.getOrDefault(false) }

  override fun toString() = name

  private fun area() = (ApplicationManager.getApplication() as ApplicationImpl).extensionArea

  companion object {
    @JvmStatic
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
