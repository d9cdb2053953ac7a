/*
 * Builds a PomDependencyInfo from one POM without following its parent. It gathers properties
 * first, from the inherited map, then the POM's own properties, then the project coordinates, so
 * that every later sub call can resolve references. The dependencies and dependencyManagement
 * blocks go through the same entries helper. interpolate then rewrites references in a bounded
 * number of passes. Exclusions and the parent coordinate are taken as written and are not
 * interpolated.
 */
package org.melrator.core.dependencies.metadata

import java.io.InputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.melrator.core.dependencies.model.MavenCoordinate
import org.w3c.dom.Element

/**
 * Reads a POM. `${name}` references are replaced from the POM's own properties, the project's
 * coordinates, and [inheritedVersionProperties] (the parent's), which the POM's own override.
 */
object PomParser {
  fun parse(stream: InputStream, inheritedVersionProperties: Map<String, String> = emptyMap()): PomDependencyInfo {
    val factory = DocumentBuilderFactory.newInstance().apply {
      isNamespaceAware = false
      // Any POM with a DOCTYPE declaration makes parse throw instead of being read.
      setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val project = factory.newDocumentBuilder().parse(stream).documentElement
    val parent = project.child("parent")
    val props = LinkedHashMap(inheritedVersionProperties)
    // put overwrites, so a property in this POM replaces the inherited value of the same name.
    project.child("properties")?.children()?.forEach { props[it.tagName] = it.textContent.trim() }
    // groupId and version fall back to the parent block, since a POM may inherit both.
    val groupId = project.text("groupId") ?: parent?.text("groupId")
    val version = project.text("version") ?: parent?.text("version")
    // putIfAbsent keeps a project.* value already present from the POM's properties or the
    // inherited map.
    groupId?.let { props.putIfAbsent("project.groupId", it) }
    project.text("artifactId")?.let { props.putIfAbsent("project.artifactId", it) }
    version?.let { props.putIfAbsent("project.version", it) }
    parent?.text("version")?.let { props.putIfAbsent("project.parent.version", it) }
    fun sub(s: String?): String? = s?.let { interpolate(it, props) }

    fun entries(container: Element?): List<PomDependencyEntry> =
      container?.child("dependencies")?.children("dependency")?.map { d ->
        PomDependencyEntry(
          groupId = sub(d.text("groupId")).orEmpty(),
          artifactId = sub(d.text("artifactId")).orEmpty(),
          version = sub(d.text("version")).orEmpty(),
          type = sub(d.text("type")) ?: "jar",
          classifier = sub(d.text("classifier")),
          scope = sub(d.text("scope")),
          optional = sub(d.text("optional")) == "true",
          exclusions = d.child("exclusions")?.children("exclusion")?.map {
            // A missing groupId or artifactId becomes "*", matching any value.
            MavenCoordinate(it.text("groupId") ?: "*", it.text("artifactId") ?: "*")
          }.orEmpty(),
        )
      }.orEmpty()

    return PomDependencyInfo(
      packaging = sub(project.text("packaging")) ?: "jar",
      dependencies = entries(project),
      dependencyManagement = entries(project.child("dependencyManagement")),
      properties = props,
      parentCoordinate = parent?.let { MavenCoordinate(it.text("groupId").orEmpty(), it.text("artifactId").orEmpty()) },
      parentVersion = parent?.text("version"),
    )
  }

  /** Replaces `${name}` with the property's value, repeatedly for nested references; unknown names stay. */
  fun interpolate(value: String, props: Map<String, String>): String {
    var current = value
    // At most ten passes, which ends cycles: with a="${b}" and b="1", "${a}" becomes "${b}", then
    // "1", and the next unchanged pass returns.
    repeat(10) {
      // A name runs up to the first closing brace; an unknown name keeps its ${...} text.
      val next = Regex("\\$\\{([^}]+)}").replace(current) { m -> props[m.groupValues[1]] ?: m.value }
      if (next == current) return current
      current = next
    }
    return current
  }

  private fun Element.children(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.child(tag: String): Element? = children(tag).firstOrNull()

  /**
   * Whitespace-only text counts as absent, so callers fall back to their defaults.
   */
  private fun Element.text(tag: String): String? = child(tag)?.textContent?.trim()?.takeIf { it.isNotEmpty() }
}
