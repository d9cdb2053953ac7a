// Stand-in for the IntelliJ Platform's com.intellij.configurationStore XmlSerializer: a bean read from its XML element
// (through com.intellij.util.xmlb.XmlSerializer).
package com.intellij.configurationStore

import org.jdom.Element

object XmlSerializer {
  @JvmStatic fun deserializeInto(element: Element, bean: Any) {
    com.intellij.util.xmlb.XmlSerializer.deserializeInto(bean, element)
  }
}
