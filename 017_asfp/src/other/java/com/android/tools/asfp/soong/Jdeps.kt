package com.android.tools.asfp.soong

import com.squareup.moshi.JsonReader
import okio.buffer
import okio.source
import java.nio.file.Path
import java.util.HashMap

// Option indices match the JdepsKey ordinals, so selectName results can be compared to them.
private val JdepsJsonKeys = JsonReader.Options.of(*JdepsKey.entries.map { it.key }.toTypedArray())

/**
 * Parses the Soong jdeps file at [jdepsPath] and turns it into a map of module name keys to Java
 * module records.
 */
fun parseJdeps(jdepsPath: Path): Map<String, JavaModuleRecord> {
    // 1_00_000 is 100,000 entries, presized so a large jdeps file does not force repeated
    // rehashing.
    val jdepsMap = HashMap<String, JavaModuleRecord>(1_00_000)
    JsonReader.of(jdepsPath.source().buffer()).use { reader ->
        reader.forEachEntry {
            val name = reader.nextName()
            val module = parseJavaModule(reader)
            // A module name that appears twice keeps only the last record.
            jdepsMap[name] = module
        }
    }
    return jdepsMap
}

/**
 * Parses a record of type [JavaModuleRecord] from the JSON object at the current position of
 * [reader].
 */
private fun parseJavaModule(reader: JsonReader): JavaModuleRecord {
    // Fields missing from the object stay null or empty.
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
        // class, installed, aidl_include_dirs and unknown names all fall through to skipValue.
        when (reader.selectName(JdepsJsonKeys)) {
            // Only the first path is kept, and an empty list throws.
            JdepsKey.PATH.ordinal -> path = Path.of(reader.stringList()[0]).normalize()
            JdepsKey.DEPENDENCIES.ordinal -> dependencies = reader.stringList().toSet()
            // normalize removes . and .. segments, so a/./b/../c becomes a/c, and the set then
            // drops duplicates that differed only that way.
            JdepsKey.SRCS.ordinal -> srcs = reader.stringList().map { Path.of(it).normalize() }.toSet()
            JdepsKey.SRCJARS.ordinal -> srcJars = reader.stringList().map { Path.of(it).normalize() }.toSet()
            JdepsKey.JARS.ordinal -> jars = reader.stringList().map { Path.of(it).normalize() }.toSet()
            JdepsKey.JARJAR_RULES.ordinal -> jarjarRules = reader.stringList().map { Path.of(it).normalize() }.toSet()
            JdepsKey.STATIC_LIBS.ordinal -> staticLibs = reader.stringList().toSet()
            JdepsKey.LIBS.ordinal -> libs = reader.stringList().toSet()
            JdepsKey.ASSET_DIRS.ordinal -> assetDirs = reader.stringList().map { Path.of(it).normalize() }.toSet()
            JdepsKey.RESOURCE_DIRS.ordinal -> resourceDirs = reader.stringList().map { Path.of(it).normalize() }.toSet()
            else -> reader.skipValue()
        }
    }
    return JavaModuleRecord(path, dependencies, srcs, srcJars, jars, jarjarRules, staticLibs, libs, assetDirs, resourceDirs)
}
