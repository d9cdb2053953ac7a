// Stand-in for the IntelliJ Platform's com.intellij.configurationStore.ComponentStoreImpl: keeps application components' states in XML files, and project components' states in the project's .idea folder.
package com.intellij.configurationStore

import com.intellij.ide.plugins.children
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.XmlSerializer
import com.intellij.util.xmlb.annotations.Tag
import java.lang.reflect.ParameterizedType
import java.lang.reflect.WildcardType
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * States are kept in the settings folder (system property idea.config.path, default ~/.config/studio-standin), in the
 * file the component's @State names: `<application><component name><option name value/>...` with a list's states as
 * child elements. A state is read when its service is created and written whenever one of its properties is set.
 */
object ComponentStoreImpl {
  private val configDir: Path
    get() = Path.of(System.getProperty("idea.config.path") ?: "${System.getProperty("user.home")}/.config/studio-standin")

  /** Loads [component]'s saved state, if any, and saves it from now on whenever it is set. */
  fun initComponent(component: PersistentStateComponent<*>) {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return
    val file = configDir.resolve(annotation.storages.firstOrNull()?.value?.ifEmpty { null } ?: "other.xml")
    val initial = component.state as? BaseState ?: return initPlainComponent(component, annotation.name, file)
    val saved = if (Files.exists(file)) parse(file).documentElement.children("component").firstOrNull { it.getAttribute("name") == annotation.name } else null
    if (saved != null) {
      @Suppress("UNCHECKED_CAST")
      (component as PersistentStateComponent<Any>).loadState(newInstance(initial.javaClass).also { read(it, saved) })
    }
    (component.state as BaseState).onChange = { save(file, annotation.name, component.state as BaseState) }
  }

  /** Loads the saved state of [component] whose state is a plain bean (no [BaseState]); [saveComponent] writes it. */
  private fun initPlainComponent(component: PersistentStateComponent<*>, name: String, file: Path) {
    val initial = component.state ?: return
    val saved = if (Files.exists(file)) JDOMUtil.load(Files.readString(file)).getChildren("component").firstOrNull { it.getAttributeValue("name") == name } else null
    @Suppress("UNCHECKED_CAST")
    if (saved != null) (component as PersistentStateComponent<Any>).loadState(newInstance(initial.javaClass).also { XmlSerializer.deserializeInto(it, saved) })
  }

  /** Writes the state of [component], an application service whose state is a plain bean, as the platform does when the application exits. */
  @Synchronized
  fun saveComponent(component: PersistentStateComponent<*>) {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return
    val state = component.state?.takeUnless { it is BaseState } ?: return
    saveBean(configDir.resolve(annotation.storages.firstOrNull()?.value?.ifEmpty { null } ?: "other.xml"), annotation.name, state, "application")
  }

  /**
   * Loads the saved state of [component], a service of [project] whose state is a plain bean (see [isPlainBean]), from the
   * file its @State names in the project's .idea folder: `<project><component name><option name value/>...`
   */
  fun initProjectComponent(component: PersistentStateComponent<*>, project: Project) {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return
    val file = projectFile(project, annotation) ?: return
    // A state of stored properties (`by enum()`...) is kept as the application's states are.
    (component.state as? BaseState)?.takeUnless(::isPlainBean)?.let { initial ->
      val saved = if (Files.exists(file)) parse(file).documentElement.children("component").firstOrNull { it.getAttribute("name") == annotation.name } else null
      @Suppress("UNCHECKED_CAST")
      if (saved != null) (component as PersistentStateComponent<Any>).loadState(newInstance(initial.javaClass).also { read(it, saved) })
      return
    }
    val initial = component.state ?: return
    val saved = if (Files.exists(file)) JDOMUtil.load(Files.readString(file)).getChildren("component").firstOrNull { it.getAttributeValue("name") == annotation.name } else null
    @Suppress("UNCHECKED_CAST")
    if (saved != null) (component as PersistentStateComponent<Any>).loadState(newInstance(initial.javaClass).also { XmlSerializer.deserializeInto(it, saved) })
  }

  /** Writes the state of [component], a service of [project] (see [initProjectComponent]), as the platform does when the project is saved. */
  @Synchronized
  fun saveProjectComponent(component: PersistentStateComponent<*>, project: Project) {
    val annotation = component.javaClass.getAnnotation(State::class.java) ?: return
    val file = projectFile(project, annotation) ?: return
    (component.state as? BaseState)?.takeUnless(::isPlainBean)?.let { return save(file, annotation.name, it, "project") }
    saveBean(file, annotation.name, component.state ?: return, "project")
  }

  private fun saveBean(file: Path, name: String, state: Any, rootName: String) {
    val root = if (Files.exists(file)) JDOMUtil.load(Files.readString(file)) else org.jdom.Element(rootName).setAttribute("version", "4")
    val others = root.getChildren().filterNot { it.name == "component" && it.getAttributeValue("name") == name }
    root.removeContent()
    others.forEach(root::addContent)
    root.addContent(org.jdom.Element("component").setAttribute("name", name).also { XmlSerializer.serializeInto(state, it) })
    Files.createDirectories(file.parent)
    Files.writeString(file, JDOMUtil.write(root))
  }

  /** A state that is a plain bean: no [BaseState], or one without stored properties (public mutable fields alone). */
  private fun isPlainBean(state: Any) = state !is BaseState || properties(state).isEmpty()

  private fun projectFile(project: Project, annotation: State): Path? =
    project.basePath?.let { base ->
      // A macro storage ($CACHE_FILE$, $WORKSPACE_FILE$) is the project's workspace file here.
      val name = annotation.storages.firstOrNull()?.value?.ifEmpty { null } ?: "misc.xml"
      Path.of(base, ".idea", if (name.startsWith("$")) "workspace.xml" else name)
    }

  @Synchronized
  private fun save(file: Path, name: String, state: BaseState, rootName: String = "application") {
    val document = if (Files.exists(file)) parse(file) else
      DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().also { it.appendChild(it.createElement(rootName)) }
    val root = document.documentElement
    root.children("component").filter { it.getAttribute("name") == name }.forEach { root.removeChild(it) }
    root.appendChild(document.createElement("component").also { it.setAttribute("name", name); write(state, it) })
    Files.createDirectories(file.parent)
    TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
      .transform(DOMSource(document), StreamResult(file.toFile()))
  }

  private fun write(state: BaseState, element: Element) {
    for ((name, property) in properties(state)) {
      val value = property.value ?: continue
      val option = element.ownerDocument.createElement("option")
      option.setAttribute("name", name)
      if (value is List<*>) {
        value.filterIsInstance<BaseState>().forEach { item ->
          val tag = item.javaClass.getAnnotation(Tag::class.java)?.value?.ifEmpty { null } ?: item.javaClass.simpleName
          option.appendChild(element.ownerDocument.createElement(tag).also { write(item, it) })
        }
      }
      else if (value is BaseState) {
        option.appendChild(element.ownerDocument.createElement(value.javaClass.simpleName).also { write(value, it) })
      }
      else {
        option.setAttribute("value", value.toString())
      }
      element.appendChild(option)
    }
  }

  private fun read(state: BaseState, element: Element) {
    for ((name, property) in properties(state)) {
      val option = element.children("option").firstOrNull { it.getAttribute("name") == name } ?: continue
      val parse = property.parse
      val nested = option.children().firstOrNull()
      property.value = if (nested != null && !option.hasAttribute("value") && parse != null) {
        // A nested state (`by property<T?>()`), kept as one child element.
        (newInstance(state.javaClass.getMethod("get" + name.replaceFirstChar(Char::uppercase)).returnType) as BaseState).also { read(it, nested) }
      }
      else if (parse != null) parse(option.getAttribute("value"))
      // A scalar of a `property(default) { ... }` (no parser of its own): read as its getter's type says (`isX` for `isX`).
      else if (option.hasAttribute("value") && scalarType(state, name) != null) {
        val text = option.getAttribute("value")
        when (scalarType(state, name)) {
          java.lang.Boolean::class.java -> text.toBoolean()
          java.lang.Integer::class.java -> text.toInt()
          java.lang.Long::class.java -> text.toLong()
          else -> text
        }
      }
      else {
        val type = (state.javaClass.getMethod("get" + name.replaceFirstChar(Char::uppercase)).genericReturnType as ParameterizedType).actualTypeArguments[0]
        val itemClass = ((type as? WildcardType)?.upperBounds?.first() ?: type) as Class<*>
        option.children().map { child -> (newInstance(itemClass) as BaseState).also { read(it, child) } }
      }
    }
  }

  /** The type of [state]'s property [name] when it is a Boolean, Int, Long or String (boxed), else null. */
  private fun scalarType(state: BaseState, name: String): Class<*>? =
    state.javaClass.methods.firstOrNull { it.parameterCount == 0 && (it.name == name || it.name == "get" + name.replaceFirstChar(Char::uppercase)) }
      ?.returnType?.kotlin?.javaObjectType
      ?.takeIf { it in listOf(java.lang.Boolean::class.java, java.lang.Integer::class.java, java.lang.Long::class.java, String::class.java) }

  /** The properties declared `by string()`, `by list()`... in [state], by name. */
  @Suppress("UNCHECKED_CAST")
  private fun properties(state: BaseState): List<Pair<String, BaseState.StoredProperty<Any?>>> =
    state.javaClass.declaredFields.filter { it.name.endsWith("\$delegate") && it.type == BaseState.StoredProperty::class.java }.map {
      it.isAccessible = true
      it.name.removeSuffix("\$delegate") to it.get(state) as BaseState.StoredProperty<Any?>
    }

  private fun <T> newInstance(cls: Class<T>): T = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

  /** The file's document, without the blank text that the indenting of an earlier save left. */
  private fun parse(file: Path): Document =
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).also { dropBlankText(it.documentElement) }

  private fun dropBlankText(node: Node) {
    for (child in (0 until node.childNodes.length).map(node.childNodes::item)) {
      if (child.nodeType == Node.TEXT_NODE && child.textContent.isBlank()) node.removeChild(child) else dropBlankText(child)
    }
  }
}
