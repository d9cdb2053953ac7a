package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DependencyScope
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependencies
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.dsl.ModuleConfig
import com.android.tools.lightbuild.internal.api.dsl.ProjectConfig
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import com.charleskorn.kaml.YamlException
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.error.MarkedYAMLException

/**
 * Reads the build tool's YAML files: the project file, module files, lockfiles and the version
 * catalog. Typed parts are decoded with kaml; the raw maps that plugins read come from SnakeYAML.
 * Problems go to the reporter with the file, line and column.
 *
 * A module lists its dependencies by source set:
 * ```yaml
 * dependencies:
 *   main:
 *     - com.example:lib:1.0              # compile private, runtime public
 *     - { id: ":core", compile: public }  # another module, exported to dependents
 *     - libs.guava                        # an alias of the version catalog
 *   test:
 *     - { id: "junit:junit:4.13.2", runtime: off }
 * ```
 */
object YamlParser {
  /** Rejects unknown keys: for files whose every key is typed, such as plugin manifests. */
  val strictYaml = Yaml(configuration = YamlConfiguration(strictMode = true))

  /** Ignores keys it has no field for: module files carry plugin blocks besides the typed ones. */
  private val lenientYaml = Yaml(configuration = YamlConfiguration(strictMode = false))

  private const val CATALOG_PREFIX = "libs."

  fun createSnakeYaml(): org.yaml.snakeyaml.Yaml =
    org.yaml.snakeyaml.Yaml(LoaderOptions(), DumperOptions().apply {
      defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
      indent = 2
      isPrettyFlow = true
    })

  fun parseProject(file: File, reporter: ProblemReporter): Pair<ProjectConfig, Map<String, Any>> =
    parse(file, reporter, ProjectConfig.serializer(), strict = false)
      ?: throw IllegalArgumentException("Invalid project file ${file.path}")

  fun parseModule(file: File, reporter: ProblemReporter): Pair<ModuleConfig, Map<String, Any>>? =
    parse(file, reporter, ModuleConfig.serializer(), strict = false)

  /**
   * [parseModule], then checks what every module needs: a platform and a type, and a well-formed
   * dependencies block. [lightbuildVersion] is the project's tool version, named in the messages;
   * [catalog] resolves the `libs.` aliases.
   */
  fun parseAndValidateModule(file: File, reporter: ProblemReporter, lightbuildVersion: String?, catalog: VersionCatalogConfig? = null): Pair<ModuleConfig, Map<String, Any>>? {
    val (config, raw) = parseModule(file, reporter) ?: return null
    val tool = lightbuildVersion?.let { " (Lightbuild $it)" } ?: ""
    if (config.platform.isNullOrBlank()) reporter.report("InvalidConfiguration", Severity.ERROR, "Module has no 'platform'$tool", location = ProblemLocation(file))
    if (config.type.isNullOrBlank()) reporter.report("InvalidConfiguration", Severity.ERROR, "Module has no 'type'$tool", location = ProblemLocation(file))
    try {
      extractAllDependencies(raw, catalog = catalog)
    } catch (e: IllegalStateException) {
      reporter.report("InvalidConfiguration", Severity.ERROR, e.message ?: "Invalid dependencies", e, ProblemLocation(file))
    }
    return config to raw
  }

  /** The lockfile, or null when it is missing or cannot be read (reported when a reporter is given). */
  fun parseLockfile(file: File, reporter: ProblemReporter? = null): ModuleLock? {
    if (!file.isFile) return null
    return try {
      ModuleLock.yaml.decodeFromString(ModuleLock.serializer(), file.readText().ifBlank { "{}" })
    } catch (e: Exception) {
      reporter?.report("LockfileError", Severity.ERROR, "Invalid lockfile: ${e.message}", e, location(file, e))
      null
    }
  }

  fun parseVersionCatalog(file: File, reporter: ProblemReporter): VersionCatalogConfig? =
    if (!file.isFile) null else parse(file, reporter, VersionCatalogConfig.serializer(), strict = true)?.first

  /**
   * The dependencies of each source set, from the `dependencies` block and from the plugins'
   * [extractors]. Catalog aliases are replaced by their coordinates. A malformed entry throws
   * [IllegalStateException].
   */
  fun extractAllDependencies(
    rawMap: Map<String, Any>,
    extractors: List<DependencyExtractor> = emptyList(),
    catalog: VersionCatalogConfig? = null,
  ): Map<SourceSet, List<RawDependency>> {
    val result = LinkedHashMap<SourceSet, MutableList<RawDependency>>()
    val block = rawMap["dependencies"] ?: emptyMap<String, Any>()
    check(block is Map<*, *>) { "'dependencies' must map source set names to lists" }
    for ((name, entries) in block) {
      check(entries == null || entries is List<*>) { "Dependencies of source set '$name' must be a list" }
      val list = result.getOrPut(SourceSet(name.toString())) { mutableListOf() }
      entries?.forEach { list += toRawDependency(it, name.toString(), catalog) }
    }
    for (extractor in extractors) {
      extractor.extract(rawMap).forEach { (name, deps) -> result.getOrPut(SourceSet(name)) { mutableListOf() } += deps }
    }
    return result
  }

  /** The external (Maven) dependencies of each source set; a test source set also gets those of the source set it tests. */
  fun getExternalDependenciesForSourceSets(allDeps: Map<SourceSet, List<RawDependency>>): Map<SourceSet, List<RawDependency>> {
    fun external(set: SourceSet?) = allDeps[set].orEmpty().filter { it.id.contains(':') && !it.id.startsWith(":") }
    return allDeps.keys.associateWith { set ->
      val tested = set.testedSourceSetName?.let { name -> allDeps.keys.find { it.name == name } }
      (external(set) + external(tested)).distinctBy { it.id }
    }.filterValues { it.isNotEmpty() }
  }

  private fun toRawDependency(entry: Any?, sourceSet: String, catalog: VersionCatalogConfig?): RawDependency {
    val (id, scope) = when (entry) {
      is String -> entry to DependencyScope.DEFAULT
      is Map<*, *> -> {
        val id = entry["id"]?.toString() ?: error("A dependency of source set '$sourceSet' has no 'id': $entry")
        val unknown = entry.keys.map { it.toString() } - setOf("id", "compile", "runtime")
        check(unknown.isEmpty()) { "Unknown keys $unknown in dependency '$id'" }
        val scope = try {
          DependencyScope.fromOptions(option(entry["compile"]), option(entry["runtime"]))
        } catch (e: IllegalArgumentException) {
          error("Dependency '$id' is neither on the compile nor on the runtime class path")
        }
        id to scope
      }
      else -> error("Invalid dependency in source set '$sourceSet': $entry")
    }
    val resolvedId =
      if (id.startsWith(CATALOG_PREFIX)) {
        val alias = id.removePrefix(CATALOG_PREFIX)
        catalog?.coordinateOf(alias) ?: error("Unknown version catalog alias '$alias'")
      } else {
        id
      }
    check(resolvedId.startsWith(":") || resolvedId.split(':').size in 2..4) { "Invalid dependency '$resolvedId' in source set '$sourceSet'" }
    return RawDependencies.of(resolvedId, scope)
  }

  /** YAML 1.1 reads a bare `off` as false: that is "off", and true is the default. */
  private fun option(value: Any?): String? = if (value is Boolean) (if (value) null else "off") else value?.toString()

  private fun <T> parse(file: File, reporter: ProblemReporter, serializer: KSerializer<T>, strict: Boolean): Pair<T, Map<String, Any>>? {
    if (!file.isFile) {
      reporter.report("InvalidConfiguration", Severity.ERROR, "File not found: ${file.path}", location = ProblemLocation(file))
      return null
    }
    val text = file.readText()
    return try {
      @Suppress("UNCHECKED_CAST")
      val raw = (createSnakeYaml().load<Any?>(text) as? Map<String, Any>) ?: emptyMap()
      val typed = (if (strict) strictYaml else lenientYaml).decodeFromString(serializer, text.ifBlank { "{}" })
      typed to raw
    } catch (e: Exception) {
      val message = when (e) {
        is YamlException, is SerializationException, is MarkedYAMLException -> e.message
        else -> e.toString()
      }
      reporter.report("InvalidConfiguration", Severity.ERROR, "Invalid ${file.name}: $message", e, location(file, e))
      null
    }
  }

  private fun location(file: File, e: Exception): ProblemLocation =
    when (e) {
      is YamlException -> ProblemLocation(file, e.line, e.column)
      is MarkedYAMLException -> ProblemLocation(file, e.problemMark.line + 1, e.problemMark.column + 1)
      else -> ProblemLocation(file)
    }
}
