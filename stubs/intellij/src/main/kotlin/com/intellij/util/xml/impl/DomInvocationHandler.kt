// Stand-in for the IntelliJ Platform's DOM implementation (com.intellij.util.xml.impl.DomInvocationHandler): a proxy of a
// DOM interface bound to one element of an XML file read with the JDK's DOM parser. By the members' names: `getValue`/
// `setValue` are the tag's text, a getter of a GenericAttributeValue is the attribute of that name, a getter of a
// DomElement the first sub-tag of that name, a getter marked @SubTagList the sub-tags it names, `addName(index?)` adds a
// `name` sub-tag (at that place among them), `undefine()` removes the tag. Changes are written into the file's document.
package com.intellij.util.xml.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomElement
import com.intellij.util.xml.GenericAttributeValue
import com.intellij.util.xml.SubTagList
import java.io.StringReader
import java.io.StringWriter
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.WildcardType
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Each proxy's handler keeps its tag name, its parent's handler and its element, which stays null
 * for a sub-tag that is not in the file yet; the first write to it inserts the tag through the
 * parent chain, creating missing parents too. All handlers of one file share one parsed JDK
 * document. Each change serializes the whole root element again into the file's document, so
 * quoting and empty-tag forms elsewhere can change, unlike the platform, which edits only the
 * changed tags.
 */
class DomInvocationHandler private constructor(
  private val file: XmlFile,
  private val document: Document,
  private val parent: DomInvocationHandler?,
  private val tagName: String,
  private var element: Element?,
) : InvocationHandler {

  override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
    val name = method.name
    return when {
      name == "equals" -> args?.get(0)?.let { other ->
        Proxy.isProxyClass(other.javaClass) && (Proxy.getInvocationHandler(other) as? DomInvocationHandler)?.element?.let { it === element } == true
      } ?: false
      name == "hashCode" -> System.identityHashCode(element ?: this)
      name == "toString" -> "DomElement<$tagName>"
      name == "undefine" -> element?.let { removeWithIndent(it); element = null; write() }
      // A missing tag gives an empty string here, where the platform's getValue gives null for an
      // undefined value.
      name == "getValue" -> element?.textContent ?: ""
      name == "setValue" -> { ensureElement().textContent = args?.get(0)?.toString() ?: ""; write() }
      name.startsWith("get") && method.getAnnotation(SubTagList::class.java) != null -> {
        val subTag = method.getAnnotation(SubTagList::class.java).value
        children(subTag).map { child(elementClass(method), subTag, it) }
      }
      name.startsWith("get") && GenericAttributeValue::class.java.isAssignableFrom(method.returnType) ->
        attribute(name.removePrefix("get").replaceFirstChar { it.lowercase() })
      name.startsWith("get") && DomElement::class.java.isAssignableFrom(method.returnType) -> {
        val subTag = name.removePrefix("get").replaceFirstChar { it.lowercase() }
        @Suppress("UNCHECKED_CAST")
        child(method.returnType as Class<out DomElement>, subTag, children(subTag).firstOrNull())
      }
      name.startsWith("add") && DomElement::class.java.isAssignableFrom(method.returnType) -> {
        val subTag = name.removePrefix("add").replaceFirstChar { it.lowercase() }
        val added = insert(subTag, args?.firstOrNull() as Int?)
        write()
        @Suppress("UNCHECKED_CAST")
        child(method.returnType as Class<out DomElement>, subTag, added)
      }
      else -> throw UnsupportedOperationException("DOM member ${method.declaringClass.simpleName}.$name")
    }
  }

  private fun children(subTag: String): List<Element> {
    val nodes = element?.childNodes ?: return emptyList()
    return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == subTag }
  }

  private fun <T : DomElement> child(domClass: Class<T>, subTag: String, childElement: Element?): T =
    create(domClass, DomInvocationHandler(file, document, this, subTag, childElement))

  private fun attribute(attributeName: String): GenericAttributeValue<String> = object : GenericAttributeValue<String> {
    override var value: String?
      get() = element?.takeIf { it.hasAttribute(attributeName) }?.getAttribute(attributeName)
      set(newValue) {
        if (newValue == null) element?.removeAttribute(attributeName) else ensureElement().setAttribute(attributeName, newValue)
        write()
      }
  }

  private fun ensureElement(): Element =
    element ?: parent!!.insert(tagName, null).also { element = it }

  /** Adds a [subTag] element at [index] among the existing ones (last when null), indented as its siblings are. */
  private fun insert(subTag: String, index: Int?): Element {
    val host = ensureElement()
    val added = document.createElement(subTag)
    val siblings = children(subTag)
    val before = index?.let { siblings.getOrNull(it) }
    val anchor = before ?: siblings.lastOrNull()
    val indent = anchor?.previousSibling?.takeIf { it.nodeType == Node.TEXT_NODE && it.textContent.isBlank() }?.textContent
      ?: ("\n" + indentOf(host) + "  ")
    when {
      before != null -> {
        host.insertBefore(added, before)
        host.insertBefore(document.createTextNode(indent), before)
      }
      anchor != null -> {
        val next = anchor.nextSibling
        host.insertBefore(document.createTextNode(indent), next)
        host.insertBefore(added, next)
      }
      else -> {
        val last = host.lastChild?.takeIf { it.nodeType == Node.TEXT_NODE && it.textContent.isBlank() }
        host.insertBefore(document.createTextNode(indent), last)
        host.insertBefore(added, last)
        if (last == null) host.appendChild(document.createTextNode("\n" + indentOf(host)))
      }
    }
    return added
  }

  private fun indentOf(node: Element): String =
    node.previousSibling?.takeIf { it.nodeType == Node.TEXT_NODE }?.textContent?.substringAfterLast('\n')?.takeIf { it.isBlank() } ?: ""

  private fun removeWithIndent(node: Element) {
    node.previousSibling?.takeIf { it.nodeType == Node.TEXT_NODE && it.textContent.isBlank() }?.let { node.parentNode.removeChild(it) }
    node.parentNode.removeChild(node)
  }

  /** Writes the changed XML into the file's document, keeping the text before the root element as it was. */
  private fun write() {
    val doc = FileDocumentManager.getInstance().getDocument(file.virtualFile!!) ?: return
    val old = doc.text
    val prolog = old.substring(0, Regex("<(?![?!])").find(old)?.range?.first ?: 0)
    val out = StringWriter()
    TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
      .transform(DOMSource(document.documentElement), StreamResult(out))
    val trailing = old.substring(old.trimEnd().length)
    doc.setText(prolog + out.toString() + trailing)
  }

  companion object {
    /** The root element of [file] as a [domClass], or null when the file's text is no XML. */
    fun <T : DomElement> parse(file: XmlFile, domClass: Class<T>): T? {
      val document = runCatching {
        DocumentBuilderFactory.newInstance().apply {
          setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        }.newDocumentBuilder().parse(InputSource(StringReader(file.text)))
      }.getOrNull() ?: return null
      val root = document.documentElement ?: return null
      return create(domClass, DomInvocationHandler(file, document, null, root.tagName, root))
    }

    private fun <T : DomElement> create(domClass: Class<T>, handler: DomInvocationHandler): T =
      domClass.cast(Proxy.newProxyInstance(domClass.classLoader, arrayOf(domClass), handler))

    @Suppress("UNCHECKED_CAST")
    private fun elementClass(method: Method): Class<out DomElement> {
      var type = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
      if (type is WildcardType) type = type.upperBounds[0]
      return type as Class<out DomElement>
    }
  }
}
