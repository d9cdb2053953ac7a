/*
 * Reads a module-info.json file into a map of module records keyed by module name. parseModuleInfo
 * streams the top-level object with Moshi and turns each entry into a SoongModuleInfo through the
 * private JsonReader extension. It then hands the raw key-to-record map to fixupModules, which
 * groups records by their moduleName field. Each group is folded with consolidateModules so one
 * record per name survives.
 */
package com.android.tools.asfp.soong

import com.squareup.moshi.JsonReader
import okio.buffer
import okio.source
import java.nio.file.Path

/**
 * Information about a Soong module parsed from module-info.json.
 *
 * This class is immutable.
 */
data class SoongModuleInfo(
  val moduleName: String,
  val path: Path,
  val moduleType: String? = null,
  val classes: Set<String> = setOf(),
  val dependencies: Set<String> = setOf(),
  val srcs: Set<Path> = setOf(),
  val srcJars: Set<Path> = setOf(),
  val rJars: Set<Path> = setOf(),
  val classJars: Set<Path> = setOf(),
  val aars: Set<Path> = setOf(),
  val jarjarRules: Set<Path> = setOf(),
  val supportedVariants: Set<String> = setOf(),
  val compatibilitySuites: Set<String> = setOf(),
  val testConfig: Set<String> = setOf(),
  val tags: Set<String> = setOf(),
  val assetDirs: Set<Path> = setOf(),
  val resourceDirs: Set<Path> = setOf()
) {

  /**
   * True when any value in classes (filled from the TYPE list) is in JAVA_MODULE_TYPES; {"APPS"}
   * gives true, an empty set gives false.
   */
  val isJava: Boolean
    get() = classes.any { it in JAVA_MODULE_TYPES }

  companion object {
    private val JAVA_MODULE_TYPES = setOf("APPS", "JAVA_LIBRARIES", "ROBOLECTRIC")

    /** Load module info out of a module-info.json file */
    fun parseModuleInfo(moduleInfoJson: Path): Map<String, SoongModuleInfo> {
      // Presized so a large file does not force repeated rehashing; keys here are the top-level
      // JSON names, not yet module names.
      val modulesFromJson: MutableMap<String, SoongModuleInfo> = HashMap(100_000)

      // use closes the reader, and with it the file source, even if parsing throws.
      JsonReader.of(moduleInfoJson.source().buffer()).use { json ->
        json.forEachEntry {
          val moduleMapKey = json.nextName()
          // Entries lacking a name or path come back null and are dropped.
          json.parseModuleInfo()?.let { modulesFromJson[moduleMapKey] = it }
        }
      }

      return fixupModules(modulesFromJson)
    }

    /**
     * Parse a single entry in the module-info json file.
     */
    private fun JsonReader.parseModuleInfo(): SoongModuleInfo? {
      var moduleName: String? = null
      var path: Path? = null
      var types: Set<String> = setOf()
      var dependencies: Set<String> = setOf()
      var srcs: Set<Path> = setOf()
      var srcJars: Set<Path> = setOf()
      var classesJar: Set<Path> = setOf()
      var supportedVariants: Set<String> = setOf()
      var compatibilitySuites: Set<String> = setOf()
      var testConfig: Set<String> = setOf()
      var tags: Set<String> = setOf()

      this.forEachEntry {
        // selectName gives the position of the matched name in ModuleInfoJsonKeys, or -1; it is
        // compared with ModuleInfoKey ordinals, so both must list keys in the same order.
        val key = this.selectName(ModuleInfoJsonKeys)

        when (key) {
          ModuleInfoKey.MODULE_NAME.ordinal -> {
            moduleName = this.nextString()
          }
          ModuleInfoKey.PATH.ordinal -> {
            // Only the first listed path is kept, normalized; an empty list leaves path null and
            // so drops the module.
            path = this.stringList().getOrNull(0)?.let { Path.of(it).normalize() }
          }
          ModuleInfoKey.TYPE.ordinal -> {
            types = this.stringList().toSet()
          }
          ModuleInfoKey.DEPENDENCIES.ordinal -> {
            dependencies = this.stringList().toSet()
          }
          ModuleInfoKey.SRCS.ordinal -> {
            srcs = this.stringList().map { Path.of(it).normalize() }.toSet()
          }
          ModuleInfoKey.SRCJARS.ordinal -> {
            srcJars = this.stringList().map { Path.of(it).normalize() }.toSet()
          }
          ModuleInfoKey.CLASSESJAR.ordinal -> {
            classesJar = this.stringList().map { Path.of(it).normalize() }.toSet()
          }
          ModuleInfoKey.SUPPORTED_VARIANTS.ordinal -> {
            supportedVariants = this.stringList().toSet()
          }
          ModuleInfoKey.COMPATIBILITY_SUITES.ordinal -> {
            compatibilitySuites = this.stringList().toSet()
          }
          ModuleInfoKey.TEST_CONFIG.ordinal -> {
            testConfig = this.stringList().toSet()
          }
          ModuleInfoKey.TAGS.ordinal -> {
            tags = this.stringList().toSet()
          }
          else -> {
            // Unknown keys must be skipped so the reader stays positioned at the next name.
            this.skipValue()
          }
        }
      }

      // Returns null unless both moduleName and path were seen; every other field falls back to an
      // empty set.
      return moduleName?.let { m ->
        path?.let { p ->
          SoongModuleInfo(
            moduleName = m,
            path = p,
            classes = types,
            dependencies = dependencies,
            srcs = srcs,
            srcJars = srcJars,
            classJars = classesJar,
            supportedVariants = supportedVariants,
            compatibilitySuites = compatibilitySuites,
            testConfig = testConfig,
            tags = tags,
          )
        }
      }
    }

    /**
     * Fix up problems in the modules map.
     *
     * Merges multiple module-info.json entries that all use the same module name, preferring the entry
     * whose map key equals the module name.
     */
    private fun fixupModules(modulesFromJson: Map<String, SoongModuleInfo>): Map<String, SoongModuleInfo> {
      // The first record per name seeds the accumulator and each later one goes through
      // consolidateModules; the result is keyed by moduleName.
      return modulesFromJson.entries.groupingBy { (_, module) -> module.moduleName }.aggregate { _, accumulator, element, first ->
        when {
          first -> {
            element.value
          }
          else -> {
            consolidateModules(accumulator!!, element)
          }
        }
      }
    }

    private fun consolidateModules(current: SoongModuleInfo, next: Map.Entry<String, SoongModuleInfo>): SoongModuleInfo {
      // Holds by construction, since fixupModules groups on moduleName.
      require(current.moduleName == next.value.moduleName)
      // The entry whose map key equals its module name wins whatever order it arrives in: for
      // module foo with keys "foo_32" then "foo", "foo" replaces; with "foo" first, "foo_32" is
      // ignored. Without such an entry, the first one iterated stays.
      return when (next.key) {
        next.value.moduleName -> {
          next.value
        }
        else -> {
          current
        }
      }
    }
  }
}
