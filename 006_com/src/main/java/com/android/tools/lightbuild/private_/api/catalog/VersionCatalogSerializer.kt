/*
 * Turns a version catalog into YAML text using SnakeYAML's node API. The public serialize resolves
 * each library's version into an anchor reference or a literal. The internal overload then builds
 * a root mapping with a versions section of anchored, quoted scalars and a libraries section of
 * one-line flow mappings. It dumps that mapping in block style with comment processing on. A
 * library that references a version reuses that version's node object, so the output can point at
 * the anchor instead of repeating the value.
 */
package com.android.tools.lightbuild.private_.api.catalog

import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import java.io.StringWriter
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.comments.CommentLine
import org.yaml.snakeyaml.comments.CommentType
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.Tag

object VersionCatalogSerializer {

  private const val VERSION_SECTION = "versions"
  private const val LIBRARIES_SECTION = "libraries"

  // Takes a VersionCatalogConfig and returns a YAML payload without exposing YAML-specific
  // document, node, tag, or dumper types. A library version equal to a declared version entry is
  // written as a reference to that entry's anchor.
  fun serialize(catalog: VersionCatalogConfig): String {
    // This path always builds a GroupName coordinate; Module entries only arrive through the
    // internal overload.
    val convertedLibraries =
      catalog.libraries.map { (alias, lib) ->
        val coordinate = LibraryCoordinate.GroupName(lib.group, lib.name)

        // Matching is by value, not key. With versions {kotlin: 1.9.0, coroutines: 1.9.0} and a
        // library version of 1.9.0, firstOrNull picks the first entry in map iteration order and
        // gives Ref("kotlin"). When no entry matches, the result is Literal("1.9.0"), and a null
        // version stays null.
        val version =
          lib.version
            ?.let { ver ->
              catalog.versions.entries
                .firstOrNull { it.value == ver }
                ?.key
                ?.let { LibraryVersion.Ref(it) }
                ?: LibraryVersion.Literal(ver)
            }

        ConvertedLibrary(alias, coordinate, version)
      }

    return serialize(catalog.versions, convertedLibraries)
  }

  internal fun serialize(
    versions: Map<String, String>,
    libraries: List<ConvertedLibrary>,
  ): String {
    // When there is nothing to write, this returns an empty string rather than dumping an empty
    // mapping.
    if (versions.isEmpty() && libraries.isEmpty()) return ""
    val rootTuples = mutableListOf<NodeTuple>()

    // These anchored nodes are kept by alias so that library Ref versions below can put the very
    // same node object under their version key.
    val versionNodes =
      versions.mapValues { (alias, version) ->
        quotedScalar(version).apply { setAnchor(alias) }
      }

    if (versionNodes.isNotEmpty()) {
      rootTuples.add(
        NodeTuple(
          plainScalar(VERSION_SECTION),
          MappingNode(
            Tag.MAP,
            versionNodes.map { (alias, node) -> NodeTuple(plainScalar(alias), node) },
            DumperOptions.FlowStyle.BLOCK,
          ),
        ),
      )
    }

    if (libraries.isNotEmpty()) {
      val libraryTuples =
        libraries.map { lib ->
          val libProps = mutableListOf<NodeTuple>()

          when (val coord = lib.coordinate) {
            is LibraryCoordinate.Module ->
              libProps.add(NodeTuple(plainScalar("module"), quotedScalar(coord.module)))
            is LibraryCoordinate.GroupName -> {
              libProps.add(NodeTuple(plainScalar("group"), quotedScalar(coord.group)))
              libProps.add(NodeTuple(plainScalar("name"), quotedScalar(coord.name)))
            }
          }

          // A Ref must name a key of versions, or requireNotNull throws IllegalArgumentException
          // with the alias in its message. A null version writes no version key at all.
          when (val version = lib.version) {
            is LibraryVersion.Ref ->
              libProps.add(
                NodeTuple(
                  plainScalar("version"),
                  requireNotNull(versionNodes[version.anchor]) {
                    "Library '${lib.alias}' references undefined version anchor " +
                      "'${version.anchor}'."
                  },
                ),
              )

            is LibraryVersion.Literal ->
              libProps.add(NodeTuple(plainScalar("version"), quotedScalar(version.value)))

            null -> Unit
          }

          // Flow style keeps each library on one line, for example lib: {group: "g", name: "n",
          // version: "1.0"}.
          NodeTuple(
            plainScalar(lib.alias),
            MappingNode(Tag.MAP, libProps, DumperOptions.FlowStyle.FLOW),
          )
        }

      val librariesKey = plainScalar(LIBRARIES_SECTION)
      // Separate the libraries section from the versions section with a blank line.
      if (versionNodes.isNotEmpty()) {
        // The blank line is added only when a versions section precedes it, so output never starts
        // with an empty line. It is emitted only because processComments is enabled below.
        librariesKey.setBlockComments(listOf(CommentLine(null, null, "", CommentType.BLANK_LINE)))
      }

      rootTuples.add(
        NodeTuple(
          librariesKey,
          MappingNode(Tag.MAP, libraryTuples, DumperOptions.FlowStyle.BLOCK),
        ),
      )
    }

    val options =
      DumperOptions().apply {
        setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK)
        indent = 2
        indicatorIndent = 2
        setIndentWithIndicator(true)
        // Disabling line splitting keeps long flow mappings from wrapping.
        setSplitLines(false)
        // Without this setting, the blank-line comment on the libraries key would be dropped.
        setProcessComments(true)
      }

    val rootNode = MappingNode(Tag.MAP, rootTuples, DumperOptions.FlowStyle.BLOCK)
    val writer = StringWriter()

    // Serializing the prebuilt node tree directly means the dumper does no object representation
    // of its own.
    Yaml(options).serialize(rootNode, writer)

    return writer.toString()
  }

  /**
   * Keys use plain scalars and all values use double-quoted ones, so version strings like 1.0 stay
   * strings.
   */
  private fun plainScalar(value: String) =
    ScalarNode(Tag.STR, value, null, null, DumperOptions.ScalarStyle.PLAIN)

  private fun quotedScalar(value: String) =
    ScalarNode(Tag.STR, value, null, null, DumperOptions.ScalarStyle.DOUBLE_QUOTED)
}
