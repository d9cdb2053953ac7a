/*
 * Turns a .module JSON document into plain data classes with no network or cache access. parse
 * reads the whole stream, walks the top-level "variants" array and builds each Variant from its
 * attributes, dependencies, dependency constraints, files, capabilities and optional available-at
 * redirection. Small JsonObject helpers handle missing keys: absent strings become null, absent
 * arrays and objects become empty. A variant entry that is not a JSON object is skipped. A
 * non-object dependency, constraint, file, exclusion or capability entry makes its cast throw. The
 * only report goes to the optional listener, a warning when no variant is left.
 */
package org.melrator.core.dependencies.metadata

import com.android.tools.lightbuild.internal.api.Severity
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.VersionConstraint

/** Reads a Gradle module metadata (.module) file: its variants with their attributes, dependencies, files and capabilities. */
object GradleModuleMetadataParser {
  data class Capability(val group: String, val name: String, val version: String? = null)

  data class VariantFile(val name: String, val url: String)

  data class VariantDependency(
    val coordinate: MavenCoordinate,
    val constraint: VersionConstraint,
    val exclusions: List<MavenCoordinate> = emptyList(),
    val attributes: Map<String, String> = emptyMap(),
    val endorsing: Boolean = false,
    val requestedCapabilities: List<Capability> = emptyList(),
  )

  data class VariantConstraint(
    val coordinate: MavenCoordinate,
    val constraint: VersionConstraint,
    val requestedCapabilities: List<Capability> = emptyList(),
  )

  data class Variant(
    val name: String,
    val attributes: Map<String, String>,
    val dependencies: List<VariantDependency>,
    val dependencyConstraints: List<VariantConstraint>,
    val files: List<VariantFile>,
    val capabilities: List<Capability>,
    val availableAt: MavenCoordinate? = null,
    val availableAtVersion: String? = null,
  )

  data class ModuleMetadata(val variants: List<Variant>)

  fun parse(stream: InputStream, listener: ResolutionListener? = null): ModuleMetadata {
    /**
     * decodeToString reads the bytes as UTF-8, and the whole file is held in memory before
     * parsing; a document whose root is not an object throws here.
     */
    val root = Json.parseToJsonElement(stream.readBytes().decodeToString()).jsonObject
    val variants = root.arr("variants").mapNotNull { element ->
      val v = element as? JsonObject ?: return@mapNotNull null
      val availableAt = v["available-at"] as? JsonObject
      // A missing name becomes an empty string, and a file without a url takes its name as the
      // url.
      Variant(
        name = v.str("name").orEmpty(),
        attributes = v.attributes(),
        dependencies = v.arr("dependencies").map { d ->
          d as JsonObject
          // A missing group or module becomes an empty string. In an exclusion a missing group or
          // module becomes "*" instead, so an exclude naming only a group covers all its modules.
          VariantDependency(
            coordinate = MavenCoordinate(d.str("group").orEmpty(), d.str("module").orEmpty()),
            constraint = d.constraint(),
            exclusions = d.arr("excludes").map { e -> (e as JsonObject).let { MavenCoordinate(it.str("group") ?: "*", it.str("module") ?: "*") } },
            attributes = d.attributes(),
            endorsing = (d["endorseStrictVersions"] as? JsonPrimitive)?.booleanOrNull == true,
            requestedCapabilities = d.capabilities("requestedCapabilities"),
          )
        },
        dependencyConstraints = v.arr("dependencyConstraints").map { d ->
          d as JsonObject
          VariantConstraint(MavenCoordinate(d.str("group").orEmpty(), d.str("module").orEmpty()), d.constraint(), d.capabilities("requestedCapabilities"))
        },
        files = v.arr("files").map { f -> (f as JsonObject).let { VariantFile(it.str("name").orEmpty(), it.str("url") ?: it.str("name").orEmpty()) } },
        capabilities = v.capabilities("capabilities"),
        availableAt = availableAt?.let { MavenCoordinate(it.str("group").orEmpty(), it.str("module").orEmpty()) },
        availableAtVersion = availableAt?.str("version"),
      )
    }
    /**
     * Reports but still returns the empty ModuleMetadata, leaving the caller to decide what no
     * variants means.
     */
    if (variants.isEmpty()) listener?.report("DependencyResolutionError", Severity.WARNING, "Module metadata declares no variants")
    return ModuleMetadata(variants)
  }

  /**
   * Null when the key is absent, holds an object or array, or is JSON null; numbers and booleans
   * come back as their text.
   */
  private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

  private fun JsonObject.arr(key: String): List<JsonElement> = (this[key] as? JsonArray).orEmpty()

  /**
   * Every attribute value becomes a string, so a JSON 17 is stored as "17"; a nested object or
   * null value becomes "".
   */
  private fun JsonObject.attributes(): Map<String, String> =
    (this["attributes"] as? JsonObject)?.mapValues { (_, v) -> (v as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty()

  private fun JsonObject.constraint(): VersionConstraint {
    // Without a "version" object every field stays null and rejects stays empty; non-primitive
    // rejects entries are dropped.
    val v = this["version"] as? JsonObject ?: return VersionConstraint()
    return VersionConstraint(v.str("requires"), v.str("strictly"), v.str("prefers"), v.arr("rejects").mapNotNull { (it as? JsonPrimitive)?.contentOrNull })
  }

  private fun JsonObject.capabilities(key: String): List<Capability> =
    arr(key).map { c -> (c as JsonObject).let { Capability(it.str("group").orEmpty(), it.str("name").orEmpty(), it.str("version")) } }
}
