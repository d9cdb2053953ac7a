// Stand-in for the IntelliJ Platform's com.intellij.facet.impl.FacetUtil: a facet configuration to and from its XML.
package com.intellij.facet.impl

import com.intellij.facet.FacetConfiguration
import org.jdom.Element

object FacetUtil {
  @JvmStatic fun loadFacetConfiguration(configuration: FacetConfiguration, config: Element?) {
    if (config != null) configuration.readExternal(config)
  }

  @JvmStatic fun saveFacetConfiguration(configuration: FacetConfiguration): Element? =
    Element("configuration").also { configuration.writeExternal(it) }
}
