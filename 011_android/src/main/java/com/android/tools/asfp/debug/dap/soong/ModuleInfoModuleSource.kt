/*
 * Answers questions about Soong modules from a module-info SQLite database. It can look a module
 * up by name, search by name prefix, map a running process or loaded image back to its module,
 * list the modules that own a source file, and find installed binaries and device paths. Each
 * lookup opens its own connection through ModuleInfoDatabase, returns null or an empty result when
 * none is available, and closes the connection before returning. Any module name found is turned
 * into a SoongTargetDescriptor by queryDescriptorByName on that same connection. Reported device
 * paths are also tried with APEX version suffixes stripped and with partition prefixes added.
 */
package com.android.tools.asfp.debug.dap.soong

import java.sql.Connection
import java.sql.ResultSet

class ModuleInfoModuleSource(
  private val moduleInfoDatabase: ModuleInfoDatabase,
) : SoongModuleSource {

  /**
   * Only asks whether a ready database exists; it opens no connection, so a later openConnection
   * can still return null.
   */
  override val isReady: Boolean
    get() = moduleInfoDatabase.readyDatabase() != null

  override fun findByName(moduleName: String): SoongTargetDescriptor? {
    // A null connection is treated as "no such module" rather than an error.
    val connection = moduleInfoDatabase.openConnection() ?: return null
    return connection.use { conn -> queryDescriptorByName(conn, moduleName) }
  }

  override fun isDeclared(moduleName: String): Boolean {
    val connection = moduleInfoDatabase.openConnection() ?: return false
    // Checks only that a row exists, so it is cheaper than findByName, which also loads the row
    // and its shared libraries.
    return connection.use { conn ->
      conn.prepareStatement("SELECT 1 FROM modules WHERE module_name = ? LIMIT 1").use { statement ->
        statement.setString(1, moduleName)
        statement.executeQuery().use { resultSet -> resultSet.next() }
      }
    }
  }

  /**
   * An empty category set means no category filter here, unlike identifyImage, which returns null
   * for an empty set.
   */
  override fun searchByPrefix(prefix: String, categories: Set<SoongModuleCategory>, limit: Int): List<SoongTargetDescriptor> {
    val connection = moduleInfoDatabase.openConnection() ?: return emptyList()
    // Category names are enum names written into the SQL as quoted literals; only the prefix
    // bounds and the limit are bound parameters.
    return connection.use { conn ->
      val categoryClause = if (categories.isEmpty()) "" else "AND category IN (${categories.joinToString(",") { "'${it.name}'" }})"
      // Require that launchable categories have at least one installed file.
      val sql = """
        SELECT module_name FROM modules
        WHERE module_name >= ? AND module_name < ?
        $categoryClause
        AND (category NOT IN (${LAUNCHABLE_CATEGORIES.joinToString(",") { "'${it.name}'" }})
          OR EXISTS (SELECT 1 FROM installed_files i WHERE i.module_name = modules.module_name))
        ORDER BY module_name ASC
        LIMIT ?
        """.trimIndent()
      val names = mutableListOf<String>()
      conn.prepareStatement(sql).use { statement ->
        statement.setString(1, prefix)
        // The prefix match is a range query. For example, prefix "lib" gives the bounds ["lib",
        // "lic"), which keeps "libfoo" and excludes "lic".
        statement.setString(2, prefixUpperBound(prefix))
        // The limit applies to matching names before descriptors are built, so names whose
        // descriptor lookup fails make the result shorter than the limit.
        statement.setInt(3, limit)
        statement.executeQuery().use { resultSet ->
          while (resultSet.next()) names.add(resultSet.getString(1))
        }
      }
      // Each name costs two more queries on the same still-open connection.
      names.mapNotNull { name -> queryDescriptorByName(conn, name) }
    }
  }

  /**
   * Tries, in order, an exact installed device path, then the module name taken from the path or
   * process base name, then the installed file name. The first hit is returned.
   */
  override fun identifyProcess(executablePath: String?, processName: String?): SoongModuleMatch? {
    val connection = moduleInfoDatabase.openConnection() ?: return null
    return connection.use { conn ->
      // Prefer matching by full device_path.
      if (executablePath != null && executablePath.startsWith("/")) {
        // Only absolute paths are tried here. Candidates are tried in candidateDevicePaths order,
        // and an executable module is preferred over a native test installed at the same path.
        for (candidate in candidateDevicePaths(executablePath)) {
          val moduleName = queryFirstModuleName(
            conn,
            """
            SELECT i.module_name
            FROM installed_files i
            JOIN modules m ON m.module_name = i.module_name
            WHERE i.device_path = ? AND i.is_executable = 1
              AND m.category IN ('NATIVE_EXECUTABLE', 'NATIVE_TEST')
            ORDER BY CASE m.category
              WHEN 'NATIVE_EXECUTABLE' THEN 0
              WHEN 'NATIVE_TEST' THEN 1
              ELSE 2
            END
            LIMIT 1
            """.trimIndent(),
            candidate,
          )
          // If the module row cannot be loaded, the next candidate path is tried instead of
          // returning.
          if (moduleName != null) {
            queryDescriptorByName(conn, moduleName)?.let {
              return@identifyProcess SoongModuleMatch(descriptor = it, matchedByExactDevicePath = true)
            }
          }
        }
      }

      // Uses the text after the last '/' in executablePath, falling back to processName. For
      // example, "/system/bin/foo" gives "foo". A trailing '/' gives an empty name and moves to
      // the fallback. If both give nothing, identifyProcess returns null.
      val candidateName = executablePath?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
        ?: processName?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
        ?: return null

      val candidateNames = buildList {
        add(candidateName)
        // Dotted names get a second candidate with every dot removed: "com.foo.bar" also tries
        // "comfoobar". A name made only of dots yields an empty string, which is not added.
        if (candidateName.contains('.')) {
          val stripped = candidateName.replace(".", "")
          if (stripped.isNotEmpty() && stripped != candidateName) add(stripped)
        }
      }

      for (name in candidateNames) {
        // Try direct module name first.
        queryDescriptorByName(conn, name)?.let { directDescriptor ->
          val direct = directDescriptor
          // A direct name hit counts only for these three categories. For any other category,
          // lookup falls through to the file-name query for the same candidate.
          if (direct.category == SoongModuleCategory.NATIVE_EXECUTABLE ||
            direct.category == SoongModuleCategory.NATIVE_TEST ||
            direct.category == SoongModuleCategory.ANDROID_APP
          ) {
            return@identifyProcess SoongModuleMatch(descriptor = direct, matchedByExactDevicePath = false)
          }
        }

        // Try file-name match for module names that differ from installed file names.
        val moduleName = queryFirstModuleName(
          conn,
          """
          SELECT i.module_name
          FROM installed_files i
          JOIN modules m ON m.module_name = i.module_name
          WHERE i.file_name = ? AND i.is_executable = 1
            AND m.category IN ('NATIVE_EXECUTABLE', 'NATIVE_TEST')
          ORDER BY CASE m.category
            WHEN 'NATIVE_EXECUTABLE' THEN 0
            ELSE 1
          END
          LIMIT 1
          """.trimIndent(),
          name,
        )
        // Reached for names that are not launchable modules themselves but match the file name of
        // an executable installed by a native module.
        if (moduleName != null) {
          queryDescriptorByName(conn, moduleName)?.let {
            return@identifyProcess SoongModuleMatch(descriptor = it, matchedByExactDevicePath = false)
          }
        }
      }
      // No candidate matched by path, module name or file name.
      null
    }
  }

  override fun identifyImage(
    devicePath: String,
    fileName: String,
    categories: Set<SoongModuleCategory>,
  ): SoongModuleMatch? {
    // Returns before opening a connection, because an empty IN list cannot match anything.
    if (categories.isEmpty()) return null
    val connection = moduleInfoDatabase.openConnection() ?: return null
    return connection.use { conn ->
      val categoryInList = categories.joinToString(",") { "'${it.name}'" }
      // The device path is authoritative when it is a plain absolute path.
      if (devicePath.startsWith("/") && !devicePath.contains('!')) {
        // Among modules sharing a path, native libraries rank first, and ties are broken by module
        // name so the result is deterministic.
        for (candidate in candidateDevicePaths(devicePath)) {
          val moduleName = queryFirstModuleName(
            conn,
            """
            SELECT i.module_name
            FROM installed_files i
            JOIN modules m ON m.module_name = i.module_name
            WHERE i.device_path = ?
              AND m.category IN ($categoryInList)
            ORDER BY CASE m.category
              WHEN 'NATIVE_LIBRARY' THEN 0
              WHEN 'NATIVE_EXECUTABLE' THEN 1
              WHEN 'NATIVE_TEST' THEN 2
              ELSE 3
            END, m.module_name ASC
            LIMIT 1
            """.trimIndent(),
            candidate,
          )
          if (moduleName != null) {
            queryDescriptorByName(conn, moduleName)?.let {
              return@identifyImage SoongModuleMatch(descriptor = it, matchedByExactDevicePath = true)
            }
          }
        }
      }
      // Builds the name candidates in order. "libfoo.dylib.so" gives "libfoo", "libfoo.dylib" and
      // "libfoo.dylib.so". "libc.so" gives "libc", "libc", "libc.so", which the set reduces to
      // "libc" and "libc.so".
      val baseName = fileName.removeSuffix(".dylib.so").removeSuffix(".so")
      val candidates = linkedSetOf(baseName, fileName.removeSuffix(".so"), fileName)
      for (candidate in candidates) {
        // An empty fileName, or a bare ".so" reduced to an empty base name, is skipped rather than
        // queried.
        if (candidate.isEmpty()) continue
        queryDescriptorByName(conn, candidate)?.let {
          val direct = it
          // A module found by name is accepted only if its category was requested. Otherwise the
          // next candidate is tried.
          if (direct.category in categories) {
            return@identifyImage SoongModuleMatch(descriptor = direct, matchedByExactDevicePath = false)
          }
        }
      }
      // An empty file name cannot match installed_files.file_name usefully, so the last query is
      // skipped.
      if (fileName.isEmpty()) return@identifyImage null
      // The runtime image name may be the installed file name rather than the module name.
      // Shared libraries are matched regardless of the executable bit; binaries still require it.
      val isSharedLibFile = fileName.endsWith(".so")
      // For example, "libbar.so" matches installed files regardless of the executable bit, while
      // "bar" only matches files marked executable.
      val requireExecClause = if (isSharedLibFile) "" else "AND i.is_executable = 1"
      val moduleName = queryFirstModuleName(
        conn,
        """
        SELECT i.module_name
        FROM installed_files i
        JOIN modules m ON m.module_name = i.module_name
        WHERE i.file_name = ? $requireExecClause
          AND m.category IN ($categoryInList)
        ORDER BY CASE m.category
          WHEN 'NATIVE_LIBRARY' THEN 0
          WHEN 'NATIVE_EXECUTABLE' THEN 1
          WHEN 'NATIVE_TEST' THEN 2
          ELSE 3
        END, m.module_name ASC
        LIMIT 1
        """.trimIndent(),
        fileName,
      )
      if (moduleName == null) return@identifyImage null
      // A module name whose row cannot be loaded yields null here, just like no match.
      queryDescriptorByName(conn, moduleName)
        ?.let { SoongModuleMatch(descriptor = it, matchedByExactDevicePath = false) }
    }
  }

  override fun findTargetsForSourceFile(relFilePath: String): List<SoongTargetDescriptor> {
    val connection = moduleInfoDatabase.openConnection() ?: return emptyList()
    // Paths in module_srcs are project-relative without leading '/'.
    val normalized = relFilePath.trimStart('/')
    return connection.use { conn ->
      val names = mutableListOf<String>()
      // DISTINCT keeps a module that lists the same source more than once from appearing twice.
      conn.prepareStatement("SELECT DISTINCT module_name FROM module_srcs WHERE rel_src_path = ?").use { ps ->
        ps.setString(1, normalized)
        ps.executeQuery().use { rs -> while (rs.next()) names.add(rs.getString(1)) }
      }
      names.mapNotNull { queryDescriptorByName(conn, it) }
    }
  }

  /**
   * Returns null when the modules table has no row for moduleName. In that case the shared-library
   * query is never run.
   */
  private fun queryDescriptorByName(conn: Connection, moduleName: String): SoongTargetDescriptor? {
    val row = conn.prepareStatement(
      """
      SELECT
        module_name, bp_dir, classes, category, language,
        supports_device, supports_host, is_vendor, is_product,
        test_config, auto_test_config, is_unit_test, compatibility_suites
      FROM modules
      WHERE module_name = ?
      """.trimIndent(),
    ).use { ps ->
      ps.setString(1, moduleName)
      // readModuleRow reads columns by position, so the SELECT list order must match the indexes
      // it uses.
      ps.executeQuery().use { rs -> if (rs.next()) rs.readModuleRow() else null }
    } ?: return null

    val sharedLibs = mutableListOf<String>()
    // No ORDER BY, so sharedLibs follows whatever order the database returns.
    conn.prepareStatement("SELECT lib_name FROM module_shared_libs WHERE module_name = ?").use { ps ->
      ps.setString(1, moduleName)
      ps.executeQuery().use { rs -> while (rs.next()) sharedLibs.add(rs.getString(1)) }
    }

    return SoongTargetDescriptor(
      moduleName = row.moduleName,
      // The database keeps no rule type, Android.bp offset, test_per_src or symlinks.
      ruleType = null,
      category = row.category,
      language = row.language,
      bpDir = row.bpDir,
      textOffset = null,
      machines = buildList {
        // Device comes before host. A module supporting neither gets an empty machines list.
        if (row.supportsDevice) add(NativeTestMachine.DEVICE)
        if (row.supportsHost) add(NativeTestMachine.HOST)
      },
      testPerSrc = false,
      isVendor = row.isVendor,
      isProduct = row.isProduct,
      sharedLibs = sharedLibs,
      symlinks = emptyList(),
      compatibilitySuites = row.compatibilitySuites,
      testConfig = row.testConfig,
      autoTestConfig = row.autoTestConfig,
      isUnitTest = row.isUnitTest,
    )
  }

  /**
   * Resolves the installed on-device test binary for [moduleName] and [arch].
   *
   * When several matching files are installed, the one whose raw path has the fewest `/`
   * separators is returned.
   */
  @Suppress("unused")
  fun installedDeviceTestBinary(moduleName: String, arch: NativeTestDeviceArch): InstalledTestBinary? {
    // Only the "nativetest64" directory selects the 64-bit binary column; any other directory
    // selects the 32-bit one. The directory also limits device_path to files under "/data/<dir>/".
    val binaryColumn = if (arch.nativeTestDir == "nativetest64") "device_binary_64" else "device_binary_32"
    return queryInstalledTestBinary(moduleName, binaryColumn, "DEVICE", "i.device_path LIKE '/data/${arch.nativeTestDir}/%'")
  }

  /** Resolves the installed host-side `nativetest64` copy of a module's main binary. */
  fun installedHostTestBinary(moduleName: String): InstalledTestBinary? =
    queryInstalledTestBinary(moduleName, "host_binary", "HOST", "i.raw_path LIKE '%/nativetest64/%'")

  /** Resolves the installed host-side `bin` copy of a module's main binary. */
  @Suppress("unused")
  fun installedHostBinary(moduleName: String): InstalledTestBinary? =
    queryInstalledTestBinary(moduleName, "host_binary", "HOST", "i.raw_path LIKE '%/bin/%'")

  /** Returns all installed device paths of [moduleName], sorted. */
  fun installedDevicePaths(moduleName: String): List<String> {
    // Rows with a null device_path are skipped, and ORDER BY gives the sorted order.
    val connection = moduleInfoDatabase.openConnection() ?: return emptyList()
    return connection.use { conn ->
      val sql = "SELECT device_path FROM installed_files WHERE module_name = ? AND device_path IS NOT NULL ORDER BY device_path"
      val paths = mutableListOf<String>()
      conn.prepareStatement(sql).use { ps ->
        ps.setString(1, moduleName)
        ps.executeQuery().use { rs -> while (rs.next()) paths.add(rs.getString(1)) }
      }
      paths
    }
  }

  /**
   * Batched equivalent of [installedDevicePaths]. Results preserve the per-module ordering used by
   * the single-module query and are chunked to stay below SQLite bind-parameter limits.
   */
  fun installedDevicePaths(moduleNames: Collection<String>): Map<String, List<String>> {
    // Returns before opening a connection when there is nothing to look up.
    if (moduleNames.isEmpty()) return emptyMap()
    val connection = moduleInfoDatabase.openConnection() ?: return emptyMap()
    return connection.use { conn ->
      val paths = LinkedHashMap<String, MutableList<String>>()
      // Duplicates are removed before chunking. For example, 1200 distinct names run as three
      // queries of 500, 500 and 200 placeholders.
      for (chunk in moduleNames.distinct().chunked(MAX_QUERY_PARAMETERS)) {
        val placeholders = chunk.joinToString(",") { "?" }
        val sql = "SELECT module_name, device_path FROM installed_files " +
          "WHERE module_name IN ($placeholders) AND device_path IS NOT NULL " +
          "ORDER BY module_name, device_path"
        conn.prepareStatement(sql).use { ps ->
          chunk.forEachIndexed { index, moduleName -> ps.setString(index + 1, moduleName) }
          ps.executeQuery().use { rs ->
            while (rs.next()) paths.getOrPut(rs.getString(1)) { mutableListOf() }.add(rs.getString(2))
          }
        }
      }
      paths
    }
  }

  /** Returns the first device APK path for each module with installed APK data. */
  fun installedApkDevicePaths(): Map<String, String> {
    // Only the first path in device_path order is kept for each module.
    val connection = moduleInfoDatabase.openConnection() ?: return emptyMap()
    return connection.use { conn ->
      val sql = "SELECT module_name, device_path FROM installed_files " +
        "WHERE device_path LIKE '%$APK_SUFFIX' " +
        "ORDER BY module_name, device_path"
      val paths = LinkedHashMap<String, String>()
      conn.prepareStatement(sql).use { ps ->
        ps.executeQuery().use { rs ->
          while (rs.next()) {
            val devicePath = rs.getString(2)
            // SQLite's default LIKE ignores ASCII case, so this check keeps only paths ending in
            // lowercase ".apk".
            if (devicePath.endsWith(APK_SUFFIX)) {
              paths.putIfAbsent(rs.getString(1), devicePath)
            }
          }
        }
      }
      paths
    }
  }

  /**
   * The file name must equal the module's binaryColumn value, and variant must be "DEVICE" or
   * "HOST" as passed by the callers. pathClause further limits which copy is considered.
   */
  private fun queryInstalledTestBinary(
    moduleName: String,
    binaryColumn: String,
    variant: String,
    pathClause: String,
  ): InstalledTestBinary? {
    val connection = moduleInfoDatabase.openConnection() ?: return null
    return connection.use { conn ->
      // binaryColumn / pathClause are fixed by the callers above, not user input; they are joined
      // into the query because they select the binary column and the path filter.
      val sql = """
        SELECT i.raw_path, i.device_path, i.file_name
        FROM installed_files i
        JOIN modules m ON m.module_name = i.module_name
        WHERE i.module_name = ? AND i.variant = ? AND i.is_executable = 1
          AND i.file_name = m.$binaryColumn AND $pathClause
        """.trimIndent()
      val candidates = mutableListOf<InstalledTestBinary>()
      conn.prepareStatement(sql).use { ps ->
        ps.setString(1, moduleName)
        ps.setString(2, variant)
        ps.executeQuery().use { rs ->
          while (rs.next()) {
            candidates.add(InstalledTestBinary(rawPath = rs.getString(1), devicePath = rs.getString(2), fileName = rs.getString(3)))
          }
        }
      }
      // Prefer the outermost path, i.e. the one with the fewest `/` separators.
      candidates.minByOrNull { it.rawPath.count { ch -> ch == '/' } }
    }
  }

  /**
   * Unknown category names become OTHER, and an unknown or null language becomes null. Comma lists
   * drop empty items: "cts,,vts" gives ["cts", "vts"], and a null suites column gives an empty
   * list.
   */
  private fun ResultSet.readModuleRow(): RawSqliteModuleRow {
    val categoryStr = getString(4)
    val languageStr = getString(5)
    val suitesStr = getString(13).orEmpty()
    return RawSqliteModuleRow(
      moduleName = getString(1),
      bpDir = getString(2),
      classes = getString(3).split(',').filter { it.isNotEmpty() },
      category = runCatching { SoongModuleCategory.valueOf(categoryStr) }.getOrDefault(SoongModuleCategory.OTHER),
      language = languageStr?.let { name -> runCatching { NativeTestLanguage.valueOf(name) }.getOrNull() },
      supportsDevice = getInt(6) != 0,
      supportsHost = getInt(7) != 0,
      isVendor = getInt(8) != 0,
      isProduct = getInt(9) != 0,
      testConfig = getString(10),
      autoTestConfig = getInt(11) != 0,
      isUnitTest = getInt(12) != 0,
      compatibilitySuites = suitesStr.split(',').filter { it.isNotEmpty() },
    )
  }

  /**
   * Binds the single parameter and returns column 1 of the first row, or null. Callers supply
   * ORDER BY and LIMIT 1 so that "first" is well defined.
   */
  private fun queryFirstModuleName(conn: Connection, sql: String, param: String): String? {
    return conn.prepareStatement(sql).use { ps ->
      ps.setString(1, param)
      ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
    }
  }

  companion object {
    /**
     * Used only by searchByPrefix, which requires these categories to have at least one installed
     * file.
     */
    private val LAUNCHABLE_CATEGORIES = setOf(
      SoongModuleCategory.NATIVE_TEST,
      SoongModuleCategory.NATIVE_EXECUTABLE,
      SoongModuleCategory.ANDROID_APP,
    )
    private const val APK_SUFFIX = ".apk"
    /**
     * Chunk size for the batched installedDevicePaths IN list.
     */
    private const val MAX_QUERY_PARAMETERS = 500

    /** Exclusive upper bound for strings starting with [prefix] under default collation. */
    private fun prefixUpperBound(prefix: String): String {
      if (prefix.isEmpty()) return "\uFFFF"
      // Increments the last character: "abc" becomes "abd", so every string starting with "abc"
      // sorts below it.
      return prefix.dropLast(1) + (prefix.last() + 1)
    }

    /**
     * Strips an `@` suffix from the APEX directory segment, so that
     * `/apex/com.android.foo@1/bin/x` becomes `/apex/com.android.foo/bin/x`.
     * Other paths are returned unchanged.
     */
    private fun normalizeApexPath(path: String): String {
      // Only the first segment after "/apex/" is examined; an '@' in a later segment is left
      // alone.
      if (!path.startsWith("/apex/")) return path
      val rest = path.removePrefix("/apex/")
      val slash = rest.indexOf('/')
      // A bare "/apex/name" with no further '/' is returned unchanged even if it contains '@'.
      if (slash < 0) return path
      val apexSegment = rest.substring(0, slash)
      val atIndex = apexSegment.indexOf('@')
      if (atIndex < 0) return path
      return "/apex/${apexSegment.substring(0, atIndex)}${rest.substring(slash)}"
    }

    /**
     * Candidate paths to look up for a device-reported [path]: the normalized path first, then,
     * for paths under `/apex/`, the same path prefixed with `/system`, `/vendor` and `/product`.
     */
    private fun candidateDevicePaths(path: String): List<String> {
      val normalized = normalizeApexPath(path)
      // For example, "/apex/x@1/lib64/libc.so" gives "/apex/x/lib64/libc.so", then
      // "/system/apex/x/lib64/libc.so", "/vendor/apex/x/lib64/libc.so" and
      // "/product/apex/x/lib64/libc.so".
      if (!normalized.startsWith("/apex/")) return listOf(normalized)
      return listOf(
        normalized,
        "/system$normalized",
        "/vendor$normalized",
        "/product$normalized",
      )
    }
  }
}
