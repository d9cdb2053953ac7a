// Stand-in for the IntelliJ Platform's com.intellij.ide.plugins.PluginSet (the loaded plugin.xml descriptors).
package com.intellij.ide.plugins

import org.w3c.dom.Element
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory

/** What every META-INF/plugin.xml on the class path registers, by the names the descriptors give. */
class PluginSet {
  class ExtensionPointDecl(val name: String, val className: String, val isBean: Boolean)

  /** One extension tag: its qualified name (namespace + "." + tag) and attributes. */
  class Extension(val qualifiedName: String, val attributes: Map<String, String>, val element: Element)

  /** A `<listener class topic/>`: [topic] is the listener interface's name. */
  class ListenerDecl(val topic: String, val className: String)

  private val disabledIds = PluginManagerCore.disabledPluginIds()

  val appServices = LinkedHashMap<String, String>()
  val projectServices = LinkedHashMap<String, String>()
  val extensionPoints = LinkedHashMap<String, ExtensionPointDecl>()
  val extensions = LinkedHashMap<String, MutableList<Extension>>()
  /** The children of every `<actions>` element, in order. */
  val actions = mutableListOf<Element>()
  val appListeners = mutableListOf<ListenerDecl>()
  val projectListeners = mutableListOf<ListenerDecl>()

  /** The extensions of [qualifiedName] in plugin.xml order, but those marked `order="first"` ahead and `order="last"` behind. */
  fun extensions(qualifiedName: String): List<Extension> =
    extensions[qualifiedName].orEmpty().sortedBy { when (it.attributes["order"]) { "first" -> 0; "last" -> 2; else -> 1 } }

  private fun read(url: URL, loader: ClassLoader) {
    val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val pluginId = root.children("id").firstOrNull()?.textContent?.trim()
      ?: root.children("name").firstOrNull()?.textContent?.trim().orEmpty()
    // A plug-in the user turned off (PluginManagerCore.disablePlugin) is not loaded.
    if (pluginId in disabledIds) return
    for (element in root.children()) {
      when (element.tagName) {
        "extensionPoints" -> for (ep in element.children("extensionPoint")) {
          val name = ep["qualifiedName"] ?: "$pluginId.${ep["name"]}"
          extensionPoints[name] = ExtensionPointDecl(name, ep["interface"] ?: ep["beanClass"].orEmpty(), ep["interface"] == null)
        }
        "extensions" -> {
          val ns = element["defaultExtensionNs"] ?: element["xmlns"] ?: "com.intellij"
          for (tag in element.children()) addExtension("$ns.${tag.tagName}", tag)
        }
        "actions" -> actions += element.children()
        "applicationListeners" -> element.children("listener").mapTo(appListeners) { ListenerDecl(it["topic"]!!, it["class"]!!) }
        "projectListeners" -> element.children("listener").mapTo(projectListeners) { ListenerDecl(it["topic"]!!, it["class"]!!) }
        "depends" -> element["config-file"]
          ?.takeIf { element["optional"] != "true" || isAvailable(element.textContent.trim()) }
          ?.let { loader.getResource("META-INF/$it") }?.let { read(it, loader) }
      }
    }
  }

  /**
   * Whether an optional dependency is there: a product module (`com.intellij.modules.*`) only in the product that has
   * it (`com.intellij.modules.androidstudio` in the Android IDE, build code AI, `com.intellij.modules.idea` in the
   * others; see ApplicationInfo), any other plug-in always.
   */
  private fun isAvailable(id: String): Boolean {
    if (!id.startsWith("com.intellij.modules.")) return true
    val androidIde = com.intellij.openapi.application.ApplicationInfo.getInstance().build.productCode == "AI"
    return when (id) {
      "com.intellij.modules.androidstudio" -> androidIde
      "com.intellij.modules.idea" -> !androidIde
      else -> true
    }
  }

  private fun addExtension(qualifiedName: String, tag: Element) {
    val attributes = (0 until tag.attributes.length).associate { tag.attributes.item(it).nodeName to tag.attributes.item(it).nodeValue }
    extensions.getOrPut(qualifiedName) { mutableListOf() }.add(Extension(qualifiedName, attributes, tag))
    val implementation = attributes["serviceImplementation"] ?: return
    val key = attributes["serviceInterface"] ?: implementation
    when (qualifiedName) {
      "com.intellij.applicationService" -> appServices[key] = implementation
      "com.intellij.projectService" -> projectServices[key] = implementation
    }
  }

  companion object {
    /** Reads every META-INF/plugin.xml that [loader] sees (and the files their `<depends config-file>` name, an optional one where its dependency is there). */
    @JvmStatic
    fun load(loader: ClassLoader): PluginSet =
      PluginSet().apply { loader.getResources("META-INF/plugin.xml").toList().forEach { read(it, loader) } }
  }
}

internal operator fun Element.get(attribute: String): String? = getAttribute(attribute).ifEmpty { null }

internal fun Element.children(tag: String? = null): List<Element> =
  (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
