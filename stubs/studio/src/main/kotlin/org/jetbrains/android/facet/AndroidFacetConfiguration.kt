// Stand-in for the Android plug-in's org.jetbrains.android.facet.AndroidFacetConfiguration: the Android facet's
// options (name to value), kept as <option name=... value=...> elements.
package org.jetbrains.android.facet

import com.intellij.facet.FacetConfiguration
import org.jdom.Element

class AndroidFacetConfiguration : FacetConfiguration {
  val options = LinkedHashMap<String, String>()

  override fun readExternal(element: Element) {
    element.getChildren("option").forEach { option ->
      val name = option.getAttributeValue("name") ?: return@forEach
      options[name] = option.getAttributeValue("value").orEmpty()
    }
  }

  override fun writeExternal(element: Element) {
    options.forEach { (name, value) -> element.addContent(Element("option").setAttribute("name", name).setAttribute("value", value)) }
  }
}
