// Stand-in for com.android.utils.XmlUtils: parsing XML text into a DOM document.
package com.android.utils

import org.w3c.dom.Document
import javax.xml.parsers.DocumentBuilderFactory

object XmlUtils {
  /** The document [xml] holds, or null when it is not well-formed XML. */
  @JvmStatic
  fun parseDocumentSilently(xml: String, namespaceAware: Boolean): Document? =
    try {
      DocumentBuilderFactory.newInstance().apply { isNamespaceAware = namespaceAware }
        .newDocumentBuilder().apply { setErrorHandler(null) }
        .parse(org.xml.sax.InputSource(java.io.StringReader(xml)))
    } catch (e: Exception) {
      null
    }
}
