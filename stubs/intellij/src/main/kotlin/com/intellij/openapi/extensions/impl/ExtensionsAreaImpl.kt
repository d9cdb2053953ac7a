// Stand-in for the IntelliJ Platform's com.intellij.openapi.extensions.impl.ExtensionsAreaImpl.
package com.intellij.openapi.extensions.impl

import com.intellij.ide.plugins.PluginSet
import com.intellij.serviceContainer.ComponentManagerImpl
import java.lang.reflect.Field

/**
 * Creates the extensions of an extension point on first use. An interface point's extension is the class its
 * implementation / implementationClass / instance / factoryClass attribute names (also for points no plugin.xml
 * declares); a bean point's extension is the bean class with its fields set from the tag's attributes.
 */
class ExtensionsAreaImpl(private val plugins: PluginSet, private val owner: ComponentManagerImpl) {
  private val created = HashMap<String, List<Any>>()

  fun hasExtensionPoint(name: String): Boolean = name in plugins.extensionPoints

  /** Declares the extension point [name] of [className] (as a plug-in's descriptor would). */
  fun registerExtensionPoint(name: String, className: String, kind: com.intellij.openapi.extensions.ExtensionPoint.Kind, dynamic: Boolean) {
    plugins.extensionPoints[name] = PluginSet.ExtensionPointDecl(name, className, kind == com.intellij.openapi.extensions.ExtensionPoint.Kind.BEAN_CLASS)
  }

  fun hasExtensionPoint(name: com.intellij.openapi.extensions.ExtensionPointName<*>): Boolean = hasExtensionPoint(name.name)

  fun getExtensions(name: String): List<Any> = synchronized(created) {
    created[name] ?: plugins.extensions(name).mapNotNull { create(name, it) }.also { created[name] = it }
  }

  /** The declared interface or bean class of the point, if it is declared. */
  fun pointClass(name: String): Class<*>? = plugins.extensionPoints[name]?.let { runCatching { load(it.className) }.getOrNull() }

  private fun create(name: String, extension: PluginSet.Extension): Any? = try {
    val point = plugins.extensionPoints[name]
    if (point != null && point.isBean) {
      bean(load(point.className), extension.attributes)
    }
    else {
      val attributes = extension.attributes
      val className = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"] ?: attributes["factoryClass"]
      className?.let { owner.instantiate(load(it)) }
    }
  }
  catch (e: Throwable) {
    System.err.println("Cannot create extension ${extension.attributes} of $name: $e")
    null
  }

  private fun bean(cls: Class<*>, attributes: Map<String, String>): Any {
    val bean = owner.instantiate(cls)
    for ((attribute, value) in attributes) {
      val field = field(cls, attribute) ?: continue
      field.isAccessible = true
      field.set(bean, when (field.type) {
        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value.toBoolean()
        Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
        else -> value
      })
    }
    return bean
  }

  /** The field an `@Attribute("name")` annotation names, else the field of that name. */
  private fun field(cls: Class<*>, attribute: String): Field? {
    val fields = generateSequence(cls) { it.superclass }.flatMap { it.declaredFields.asSequence() }.toList()
    return fields.firstOrNull { f -> f.annotations.any { it.annotationClass.java.simpleName == "Attribute" && attributeName(it) == attribute } }
      ?: fields.firstOrNull { it.name == attribute }
  }

  private fun attributeName(annotation: Annotation): String? =
    runCatching { annotation.annotationClass.java.getMethod("value").invoke(annotation) as String }.getOrNull()

  private fun load(className: String): Class<*> = Class.forName(className, true, javaClass.classLoader)
}
