// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.JDOMUtil: XML text to and from org.jdom elements.
package com.intellij.openapi.util

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.jdom.Element
import org.xml.sax.InputSource

object JDOMUtil {
  /** The root element of the XML [text] with its attributes and child elements. */
  @JvmStatic fun load(text: CharSequence): Element {
    val document = try {
      DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(text.toString())))
    } catch (e: org.xml.sax.SAXException) {
      throw org.jdom.JDOMException(e.message, e)
    }
    return convert(document.documentElement)
  }

  /** The root element of the XML document at [url]. */
  @JvmStatic fun load(url: java.net.URL): Element = load(url.readText())

  private fun convert(node: org.w3c.dom.Element): Element {
    val element = Element(node.tagName)
    for (i in 0 until node.attributes.length) node.attributes.item(i).let { element.setAttribute(it.nodeName, it.nodeValue) }
    for (i in 0 until node.childNodes.length) (node.childNodes.item(i) as? org.w3c.dom.Element)?.let { element.addContent(convert(it)) }
    return element
  }

  @JvmStatic fun write(element: Element): String = element.toString()
}
