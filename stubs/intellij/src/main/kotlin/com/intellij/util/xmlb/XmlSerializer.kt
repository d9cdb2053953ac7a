// Stand-in for the IntelliJ Platform's com.intellij.util.xmlb.XmlSerializer: writes a bean's read-write properties into
// an element as <option name="..." value="..."/> (lists as <list><option value=".."/></list>, maps as
// <map><entry key=".." value=".."/></map>) and reads them back. Strings, numbers, booleans, enums, their lists and maps;
// a nested bean, or a list's or map's bean, as an element named by its class holding its own options.
package com.intellij.util.xmlb

import java.beans.Introspector
import java.beans.PropertyDescriptor
import org.jdom.Element

/**
 * The Attribute, Tag, Text and XMap annotations are never read here, so every property is written
 * as an option, unlike the platform, which honours them. Reading looks up each option by name and
 * skips unknown ones. Item types for lists and maps come from the getter's generic type, and a
 * nested bean needs a no-argument constructor.
 */
object XmlSerializer {
  private fun properties(bean: Any): List<PropertyDescriptor> =
    Introspector.getBeanInfo(bean.javaClass).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }

  @JvmStatic
  fun serializeInto(bean: Any, element: Element) {
    for (property in properties(bean)) {
      val value = property.readMethod.invoke(bean) ?: continue
      val option = Element("option").setAttribute("name", property.name)
      when (value) {
        is Collection<*> -> option.addContent(Element("list").also { list ->
          value.forEach { if (isBean(it!!)) list.addContent(beanElement(it)) else list.addContent(Element("option").setAttribute("value", it.toString())) }
        })
        is Map<*, *> -> option.addContent(Element("map").also { map ->
          value.forEach { (k, v) ->
            val entry = Element("entry").setAttribute("key", k.toString())
            map.addContent(if (isBean(v!!)) entry.addContent(beanElement(v)) else entry.setAttribute("value", v.toString()))
          }
        })
        else -> if (isBean(value)) option.addContent(beanElement(value)) else option.setAttribute("value", value.toString())
      }
      element.addContent(option)
    }
  }

  private fun isBean(value: Any) = value !is String && value !is Number && value !is Boolean && value !is Enum<*> && value !is Char

  private fun beanElement(bean: Any) = Element(bean.javaClass.simpleName).also { serializeInto(bean, it) }

  /** A bean of [type], read from [element]'s options. */
  private fun readBean(element: Element, type: java.lang.reflect.Type?): Any {
    val raw = (type as? java.lang.reflect.WildcardType)?.upperBounds?.firstOrNull() ?: type
    return (raw as Class<*>).getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { deserializeInto(it, element) }
  }

  @JvmStatic
  fun deserializeInto(bean: Any, element: Element) {
    val byName = properties(bean).associateBy { it.name }
    for (option in element.getChildren("option")) {
      val property = byName[option.getAttributeValue("name")] ?: continue
      val type = property.propertyType
      val generic = property.readMethod.genericReturnType as? java.lang.reflect.ParameterizedType
      val value: Any? = when {
        List::class.java.isAssignableFrom(type) -> option.getChild("list")?.getChildren()?.map {
          val itemType = generic?.actualTypeArguments?.get(0)
          if (it.name == "option") parse(it.getAttributeValue("value")!!, itemType) else readBean(it, itemType)
        }?.toMutableList()
        Map::class.java.isAssignableFrom(type) -> option.getChild("map")?.getChildren("entry")?.associateTo(LinkedHashMap()) {
          val valueType = generic?.actualTypeArguments?.get(1)
          parse(it.getAttributeValue("key")!!, generic?.actualTypeArguments?.get(0)) to
            (it.getAttributeValue("value")?.let { value -> parse(value, valueType) } ?: readBean(it.getChildren().first(), valueType))
        }
        else -> option.getAttributeValue("value")?.let { parse(it, type) } ?: option.getChildren().firstOrNull()?.let { readBean(it, type) }
      }
      if (value != null) property.writeMethod.invoke(bean, value)
    }
  }

  private fun parse(text: String, type: java.lang.reflect.Type?): Any {
    val raw = (type as? java.lang.reflect.WildcardType)?.upperBounds?.firstOrNull() ?: type
    return when (raw) {
      java.lang.Long::class.java, java.lang.Long.TYPE -> text.toLong()
      java.lang.Integer::class.java, Integer.TYPE -> text.toInt()
      java.lang.Double::class.java, java.lang.Double.TYPE -> text.toDouble()
      java.lang.Float::class.java, java.lang.Float.TYPE -> text.toFloat()
      java.lang.Boolean::class.java, java.lang.Boolean.TYPE -> text.toBoolean()
      else -> if (raw is Class<*> && raw.isEnum) raw.enumConstants.first { (it as Enum<*>).name == text } else text
    }
  }
}
