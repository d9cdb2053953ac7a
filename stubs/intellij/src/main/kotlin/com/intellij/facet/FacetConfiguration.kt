// Stand-in for the IntelliJ Platform's com.intellij.facet.FacetConfiguration: a facet's settings, read from and
// written to XML.
package com.intellij.facet

import org.jdom.Element

interface FacetConfiguration {
  fun readExternal(element: Element)

  fun writeExternal(element: Element)
}
