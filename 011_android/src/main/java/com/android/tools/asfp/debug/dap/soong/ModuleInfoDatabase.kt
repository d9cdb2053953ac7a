package com.android.tools.asfp.debug.dap.soong

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.sql.Connection
import java.sql.DriverManager
import kotlin.io.path.name

/**
 * The last sync's `module-info.json` as an SQLite database, for the lookups of [ModuleInfoModuleSource]. Tables:
 * `modules` (one row a module), `installed_files` (its installed files, with their device paths), `module_srcs` and
 * `module_shared_libs`. The database at [dbPath] is rebuilt from `<product out>/module-info.json` by
 * [ensureDatabaseReady] when that file has changed since it was built ([isCurrent]).
 *
 * The product out and build top are read when needed, since both change with each sync.
 */
class ModuleInfoDatabase(
  private val dbPath: Path,
  private val productOut: () -> Path?,
  private val buildTop: () -> Path?,
) {
  private val lock = Any()

  /** The stamp of the module-info.json the database was built from, as stored in it; read once. */
  @Volatile private var builtFrom: InputStamp? = null

  @Volatile private var builtFromRead = false

  /** How many times the database has been built; each build adds one. */
  val buildCount: kotlinx.coroutines.flow.StateFlow<Int>
    get() = builds

  private val builds = kotlinx.coroutines.flow.MutableStateFlow(0)

  /** Whether module-info.json has changed since the database was built, so a build is due. */
  val isBuildPending: Boolean
    get() = moduleInfoStamp() != null && !isCurrent

  /** The current module-info.json's path, modification time and size, or null when there is none. */
  fun moduleInfoStamp(): InputStamp? {
    val file = productOut()?.resolve(MODULE_INFO_JSON) ?: return null
    if (!Files.isRegularFile(file)) return null
    return InputStamp(file.toString(), Files.getLastModifiedTime(file).toMillis(), Files.size(file))
  }

  /** Whether the database was built from the current module-info.json. */
  val isCurrent: Boolean
    get() {
      val stamp = moduleInfoStamp() ?: return false
      return readyDatabase() != null && storedStamp() == stamp
    }

  /** The database's path once one has been built, else null. A database older than module-info.json still answers. */
  fun readyDatabase(): Path? = dbPath.takeIf { Files.isRegularFile(it) && storedStamp() != null }

  /** A new connection to the database, or null when none has been built. The caller closes it. */
  fun openConnection(): Connection? {
    val path = readyDatabase() ?: return null
    return DriverManager.getConnection("jdbc:sqlite:$path")
  }

  /** Builds the database from the current module-info.json unless it already was. */
  fun ensureDatabaseReady() {
    synchronized(lock) {
      val stamp = moduleInfoStamp() ?: return
      if (readyDatabase() != null && storedStamp() == stamp) return
      build(Path.of(stamp.path), stamp)
      builds.value++
    }
  }

  /** Drops the database; the next [ensureDatabaseReady] builds it again. */
  fun reset() {
    synchronized(lock) {
      Files.deleteIfExists(dbPath)
      builtFrom = null
      builtFromRead = true
    }
  }

  private fun storedStamp(): InputStamp? {
    if (builtFromRead) return builtFrom
    synchronized(lock) {
      if (!builtFromRead) {
        builtFrom = if (Files.isRegularFile(dbPath)) readStamp(dbPath) else null
        builtFromRead = true
      }
      return builtFrom
    }
  }

  private fun readStamp(db: Path): InputStamp? =
    runCatching {
      DriverManager.getConnection("jdbc:sqlite:$db").use { conn ->
        conn.prepareStatement("SELECT path, mtime_ms, size_bytes FROM stamp").use { ps ->
          ps.executeQuery().use { rs -> if (rs.next()) InputStamp(rs.getString(1), rs.getLong(2), rs.getLong(3)) else null }
        }
      }
    }.getOrNull()

  private fun build(moduleInfoJson: Path, stamp: InputStamp) {
    val root = Files.newBufferedReader(moduleInfoJson).use { JsonParser.parseReader(it) }.asJsonObject
    val top = buildTop()
    // Installed paths are relative to the build top; under the product out they are device paths.
    val productPrefix = productOut()?.let { out -> if (top != null && out.startsWith(top)) top.relativize(out).toString() else out.toString() }
    Files.createDirectories(dbPath.toAbsolutePath().parent)
    val tmp = Files.createTempFile(dbPath.toAbsolutePath().parent, dbPath.name, ".tmp")
    Files.delete(tmp)
    DriverManager.getConnection("jdbc:sqlite:$tmp").use { conn ->
      conn.autoCommit = false
      conn.createStatement().use { st -> SCHEMA.forEach(st::executeUpdate) }
      conn.prepareStatement("INSERT INTO stamp (path, mtime_ms, size_bytes) VALUES (?, ?, ?)").use { ps ->
        ps.setString(1, stamp.path)
        ps.setLong(2, stamp.mtimeMs)
        ps.setLong(3, stamp.sizeBytes)
        ps.executeUpdate()
      }
      val modules = conn.prepareStatement(
        "INSERT OR REPLACE INTO modules (module_name, bp_dir, classes, category, language, supports_device, supports_host, " +
          "is_vendor, is_product, test_config, auto_test_config, is_unit_test, compatibility_suites, device_binary_32, device_binary_64, " +
          "host_binary) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
      )
      val installed = conn.prepareStatement("INSERT INTO installed_files (module_name, device_path, file_name, is_executable, raw_path, variant) VALUES (?, ?, ?, ?, ?, ?)")
      val srcs = conn.prepareStatement("INSERT INTO module_srcs (module_name, rel_src_path) VALUES (?, ?)")
      val sharedLibs = conn.prepareStatement("INSERT INTO module_shared_libs (module_name, lib_name) VALUES (?, ?)")
      for ((key, value) in root.entrySet()) {
        val entry = value as? JsonObject ?: continue
        val name = entry.strings("module_name").firstOrNull() ?: key
        val classes = entry.strings("class")
        val sources = entry.strings("srcs")
        val variants = entry.strings("supported_variants")
        val installedPaths = entry.strings("installed")
        val executable = classes.any { it in EXECUTABLE_CLASSES }
        modules.setString(1, name)
        modules.setString(2, entry.strings("path").firstOrNull())
        modules.setString(3, classes.joinToString(","))
        modules.setString(4, category(classes, entry))
        modules.setString(5, language(classes, sources))
        modules.setInt(6, if (variants.isEmpty() || "DEVICE" in variants) 1 else 0)
        modules.setInt(7, if ("HOST" in variants) 1 else 0)
        val devicePaths = installedPaths.map { file -> productPrefix?.let { prefix -> file.takeIf { it.startsWith("$prefix/") }?.removePrefix(prefix) } }
        modules.setInt(8, if (devicePaths.any { it?.startsWith("/vendor/") == true }) 1 else 0)
        modules.setInt(9, if (devicePaths.any { it?.startsWith("/product/") == true }) 1 else 0)
        modules.setString(10, entry.strings("test_config").firstOrNull())
        modules.setInt(11, if (entry.strings("auto_test_config").any { it == "true" }) 1 else 0)
        modules.setInt(12, if (entry.strings("is_unit_test").any { it == "true" }) 1 else 0)
        modules.setString(13, entry.strings("compatibility_suites").joinToString(","))
        // The file names of an executable's main binary: its 32- and 64-bit device copies (a test's under
        // /data/nativetest and /data/nativetest64) and its host copy.
        fun binary(pick: (String?) -> Boolean) =
          installedPaths.indices.firstOrNull { executable && pick(devicePaths[it]) }?.let { installedPaths[it].substringAfterLast('/') }
        modules.setString(14, binary { it != null && it.startsWith("/data/nativetest/") })
        modules.setString(15, binary { it != null && !it.startsWith("/data/nativetest/") })
        modules.setString(16, binary { it == null })
        modules.addBatch()
        for ((i, file) in installedPaths.withIndex()) {
          installed.setString(1, name)
          installed.setString(2, devicePaths[i])
          installed.setString(3, file.substringAfterLast('/'))
          installed.setInt(4, if (executable) 1 else 0)
          installed.setString(5, file)
          installed.setString(6, if (devicePaths[i] != null) "DEVICE" else "HOST")
          installed.addBatch()
        }
        for (src in sources) {
          srcs.setString(1, name)
          srcs.setString(2, src)
          srcs.addBatch()
        }
        for (lib in entry.strings("shared_libs")) {
          sharedLibs.setString(1, name)
          sharedLibs.setString(2, lib)
          sharedLibs.addBatch()
        }
      }
      listOf(modules, installed, srcs, sharedLibs).forEach { it.executeBatch(); it.close() }
      conn.commit()
    }
    Files.move(tmp, dbPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    builtFrom = stamp
    builtFromRead = true
  }

  private fun JsonObject.strings(key: String): List<String> =
    when (val value: JsonElement? = get(key)) {
      is JsonArray -> value.mapNotNull { element -> element.takeIf { it.isJsonPrimitive }?.asString }
      null -> emptyList()
      else -> if (value.isJsonPrimitive) listOf(value.asString).filter { it.isNotEmpty() } else emptyList()
    }

  /** The name of the module's [SoongModuleCategory]. */
  private fun category(classes: List<String>, entry: JsonObject): String =
    when {
      "NATIVE_TESTS" in classes -> "NATIVE_TEST"
      "EXECUTABLES" in classes -> "NATIVE_EXECUTABLE"
      "SHARED_LIBRARIES" in classes || "STATIC_LIBRARIES" in classes -> "NATIVE_LIBRARY"
      "APPS" in classes && entry.strings("compatibility_suites").isEmpty() -> "ANDROID_APP"
      ("JAVA_LIBRARIES" in classes || "APPS" in classes) && (entry.strings("compatibility_suites").isNotEmpty() ||
        entry.strings("auto_test_config").isNotEmpty()) -> "JAVA_TEST"
      else -> "OTHER"
    }

  /** The name of the module's [NativeTestLanguage], or null for a module that is not native. */
  private fun language(classes: List<String>, sources: List<String>): String? =
    when {
      classes.none { it in NATIVE_CLASSES } -> null
      sources.any { it.endsWith(".rs") } -> "RUST"
      else -> "CPP"
    }

  companion object {
    private const val MODULE_INFO_JSON = "module-info.json"
    private val EXECUTABLE_CLASSES = setOf("EXECUTABLES", "NATIVE_TESTS")
    private val NATIVE_CLASSES = setOf("EXECUTABLES", "NATIVE_TESTS", "SHARED_LIBRARIES", "STATIC_LIBRARIES")

    private val SCHEMA = listOf(
      "CREATE TABLE stamp (path TEXT NOT NULL, mtime_ms INTEGER NOT NULL, size_bytes INTEGER NOT NULL)",
      "CREATE TABLE modules (module_name TEXT PRIMARY KEY, bp_dir TEXT, classes TEXT NOT NULL, category TEXT NOT NULL, " +
        "language TEXT, supports_device INTEGER NOT NULL, supports_host INTEGER NOT NULL, is_vendor INTEGER NOT NULL, " +
        "is_product INTEGER NOT NULL, test_config TEXT, auto_test_config INTEGER NOT NULL, is_unit_test INTEGER NOT NULL, " +
        "compatibility_suites TEXT, device_binary_32 TEXT, device_binary_64 TEXT, host_binary TEXT)",
      "CREATE TABLE installed_files (module_name TEXT NOT NULL, device_path TEXT, file_name TEXT NOT NULL, is_executable INTEGER NOT NULL, " +
        "raw_path TEXT NOT NULL, variant TEXT NOT NULL)",
      "CREATE INDEX installed_files_device_path ON installed_files (device_path)",
      "CREATE INDEX installed_files_file_name ON installed_files (file_name)",
      "CREATE TABLE module_srcs (module_name TEXT NOT NULL, rel_src_path TEXT NOT NULL)",
      "CREATE INDEX module_srcs_path ON module_srcs (rel_src_path)",
      "CREATE TABLE module_shared_libs (module_name TEXT NOT NULL, lib_name TEXT NOT NULL)",
    )
  }
}
