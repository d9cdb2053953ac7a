/*
 * Reads Soong's jdeps.json as a stream and turns each top-level module entry into a
 * JavaModuleRecord keyed by module name. parseJdeps walks the outer object and hands the reader to
 * parseJavaModule for each value. That function matches field names against JdepsJsonKeys, whose
 * indices line up with JdepsKey ordinals.
 */
package com.android.tools.asfp.soong

import com.squareup.moshi.JsonReader
import java.nio.file.Path
import okio.buffer
import okio.source

/**
 * The options are built from JdepsKey.entries in declaration order, so the index selectName
 * returns equals the matching constant's ordinal, and names outside the list give -1.
 */
private val JdepsJsonKeys = JsonReader.Options.of(*JdepsKey.entries.map { it.key }.toTypedArray())

/**
 * Parses a jdeps.json file and returns a map of module names to their records.
 *
 * @param jdepsPath The path to the jdeps.json file emitted by Soong
 * @return A map of module names to their records
 */
fun parseJdeps(jdepsPath: Path): Map<String, JavaModuleRecord> {
  // Presized to avoid rehashing for large trees; if a module name appears twice, the later record
  // replaces the earlier one.
  val jdepsMap: HashMap<String, JavaModuleRecord> = HashMap(100000)
  // use closes the reader, and with it the file source, even when parsing throws.
  JsonReader.of(jdepsPath.source().buffer()).use { reader ->
    reader.forEachEntry {
      val name = reader.nextName()
      val module = parseJavaModule(reader)
      jdepsMap.put(name, module)
    }
  }
  return jdepsMap
}

private fun parseJavaModule(reader: JsonReader): JavaModuleRecord {
  var moduleType: String? = null
  var path: Path? = null
  var dependencies: Set<String> = emptySet()
  var srcs: Set<Path> = emptySet()
  var srcJars: Set<Path> = emptySet()
  var jars: Set<Path> = emptySet()
  var jarjarRules: Set<Path> = emptySet()
  var staticLibs: Set<String> = emptySet()
  var libs: Set<String> = emptySet()
  var assetDirs: Set<Path> = emptySet()
  var resourceDirs: Set<Path> = emptySet()
  reader.forEachEntry {
    // Unknown names, and known ones with no branch here such as CLASS or INSTALLED, fall to else
    // and are skipped.
    when (reader.selectName(JdepsJsonKeys)) {
      JdepsKey.MODULE_TYPE.ordinal -> moduleType = reader.nextString()
      // Only the first listed path is kept; normalize drops redundant parts, so "a/./b/../c"
      // becomes "a/c".
      JdepsKey.PATH.ordinal -> path = Path.of(reader.stringList()[0]).normalize()
      JdepsKey.DEPENDENCIES.ordinal -> dependencies = reader.stringList().toSet()
      JdepsKey.SRCS.ordinal -> srcs = reader.stringList().map { Path.of(it).normalize() }.toSet()
      JdepsKey.SRCJARS.ordinal ->
        srcJars = reader.stringList().map { Path.of(it).normalize() }.toSet()
      JdepsKey.JARS.ordinal -> jars = reader.stringList().map { Path.of(it).normalize() }.toSet()
      JdepsKey.JARJAR_RULES.ordinal ->
        jarjarRules = reader.stringList().map { Path.of(it).normalize() }.toSet()
      JdepsKey.STATIC_LIBS.ordinal -> staticLibs = reader.stringList().toSet()
      JdepsKey.LIBS.ordinal -> libs = reader.stringList().toSet()
      JdepsKey.ASSET_DIRS.ordinal ->
        assetDirs = reader.stringList().map { Path.of(it).normalize() }.toSet()
      JdepsKey.RESOURCE_DIRS.ordinal ->
        resourceDirs = reader.stringList().map { Path.of(it).normalize() }.toSet()
      else -> reader.skipValue()
    }
  }
  // Fields absent from the entry keep their defaults: null for moduleType and path, empty sets
  // otherwise.
  return JavaModuleRecord(
    moduleType,
    path,
    dependencies,
    srcs,
    srcJars,
    jars,
    jarjarRules,
    staticLibs,
    libs,
    assetDirs,
    resourceDirs
  )
}
