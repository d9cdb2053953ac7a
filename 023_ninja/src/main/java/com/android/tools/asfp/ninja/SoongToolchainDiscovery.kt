/*
 * Reads Soong's per-product variables JSON into a SoongToolchainInfo. When that file gives no
 * Clang version, it falls back to other build outputs. discover picks the file through
 * variablesFilePath and parses it with parseVariablesContent, which uses a regex scan of string
 * fields plus brace counting for the BuildFlags or BuildVariables object. If the version is still
 * empty, it tries Ninja headers, then a make_vars file, then global.go, in that order.
 * resolveProductName supplies the product name, and resolveResourceDir uses the resulting info to
 * find the Clang resource directory. I/O failures become null or an empty string instead of
 * exceptions.
 */
package com.android.tools.asfp.ninja

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Soong build metadata (e.g. out/soong/soong.*.variables)
 * and toolchain version discovery from build outputs.
 */
object SoongToolchainDiscovery {

    // ---- Toolchain version detection ----

    private val GO_CLANG_DEFAULT_VERSION_REGEX =
        Regex("""\bClangDefaultVersion\s*=\s*"([^"]+)"""")
    /**
     * Upper bound on lines read from a Ninja file; the header scan also stops earlier at the first
     * rule or build line.
     */
    private const val MAX_NINJA_HEADER_LINES = 500
    /**
     * Matched as a line prefix, followed by optional whitespace and "=", so a longer key sharing
     * this prefix yields nothing.
     */
    private const val NINJA_CLANG_VERSION_KEY = "g.android.soong.cc.config.ClangVersion"
    /**
     * Make-style key; both ":=" and "=" assignments are accepted.
     */
    private const val MAKE_VARS_CLANG_VERSION_KEY = "SOONG_LLVM_PREBUILTS_VERSION"

    /**
     * Parses soong.variables-style JSON content (top-level string fields + BuildFlags / BuildVariables object).
     * Used by [parseVariablesFile] after reading from disk.
     */
    fun parseVariablesContent(content: String): SoongToolchainInfo {
        val trimmed = content.trim()
        // Empty or non-object text gives EMPTY rather than null, so callers can tell a bad file
        // from a missing one.
        if (!trimmed.startsWith("{")) return SoongToolchainInfo.EMPTY
        // The scan also picks up string pairs inside nested objects, so a nested "DeviceArch" can
        // fill this map; a later duplicate overwrites an earlier one.
        val root = parseFlatJsonStringFields(trimmed)

        val deviceArch = root["DeviceArch"] ?: ""
        val deviceArchVariant = root["DeviceArchVariant"] ?: ""
        // An empty SecondArch falls through, e.g. SecondArch "" with DeviceSecondaryArch "x86"
        // yields "x86".
        val secondArch = root["SecondArch"]?.takeIf { it.isNotEmpty() }
            ?: root["DeviceSecondaryArch"] ?: ""
        val secondArchVariant = root["SecondArchVariant"]?.takeIf { it.isNotEmpty() }
            ?: root["DeviceSecondaryArchVariant"] ?: ""

        // BuildVariables is consulted only when no BuildFlags object is found.
        val buildFlagsObj = extractJsonObject(trimmed, "BuildFlags")
            ?: extractJsonObject(trimmed, "BuildVariables")
        val buildFlags = buildFlagsObj?.let { parseFlatJsonStringFields(it) } ?: emptyMap()

        val rawClangVersion = buildFlags["RELEASE_BUILD_CLANG_VERSION"] ?: ""
        // For example "r522817" becomes "clang-r522817"; an absent flag leaves an empty version,
        // which triggers the fallbacks in discover.
        val clangVersion = normalizeClangVersion(rawClangVersion)

        return SoongToolchainInfo(
            deviceArch = deviceArch,
            deviceArchVariant = deviceArchVariant,
            secondArch = secondArch,
            secondArchVariant = secondArchVariant,
            clangVersion = clangVersion,
        )
    }

    /** OUT_DIR: three levels above [androidProductOut] if available, else build top + "/out". */
    fun deriveOutDir(androidBuildTop: Path, androidProductOut: Path?): Path =
        (androidProductOut?.parent?.parent?.parent ?: androidBuildTop.resolve("out"))
            .toAbsolutePath()
            .normalize()

    /**
     * Parses a soong.variables JSON file. Returns null if [variablesFile] is not a file.
     */
    fun parseVariablesFile(variablesFile: Path): SoongToolchainInfo? {
        // A missing path or a directory gives null.
        if (!variablesFile.isRegularFile()) return null
        return try {
            // Malformed UTF-8 throws a subclass of IOException, so it also ends in null.
            parseVariablesContent(Files.readString(variablesFile))
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Discovers toolchain info from out/soong/soong.&lt;product&gt;.variables (JSON text),
     * deriving out from android build top by default.
     *
     * [product] is the lunch short name, typically from [resolveProductName].
     */
    fun discover(
        androidBuildTop: Path,
        product: String,
        outDir: Path = androidBuildTop.resolve("out"),
    ): SoongToolchainInfo? {
        // The returned path may not exist; parseVariablesFile then gives null and discover returns
        // null.
        val variablesFile = variablesFilePath(androidBuildTop, product, outDir)
        val info = parseVariablesFile(variablesFile) ?: return null
        // Fallbacks run only for an empty version; the arch fields always come from the variables
        // file.
        return if (info.clangVersion.isNotEmpty()) {
            info
        } else {
            val fallbackClangVersion = discoverFallbackClangVersion(androidBuildTop, product, outDir)
            if (fallbackClangVersion.isNotEmpty()) info.copy(clangVersion = fallbackClangVersion) else info
        }
    }

    /**
     * Path to soong.[product].variables (JSON).
     * If soong.[product].variables is missing, some environments only produce
     * soong.variables. Do not use that legacy path when it clearly points at a
     * different product target.
     */
    fun variablesFilePath(androidBuildTop: Path, product: String, outDir: Path = androidBuildTop.resolve("out")): Path {
        val soongDir = outDir.resolve("soong")
        val scoped = soongDir.resolve("soong.$product.variables")
        if (scoped.isRegularFile()) return scoped
        val legacy = soongDir.resolve("soong.variables")
        // The unscoped file is used only when its product fields match or are absent.
        if (legacy.isRegularFile() && isUnscopedVariablesCompatibleWithProduct(legacy, product)) return legacy
        // The scoped path is returned even when missing, so a rejected legacy file makes discover
        // return null.
        return scoped
    }

    private fun isUnscopedVariablesCompatibleWithProduct(unscoped: Path, product: String): Boolean {
        // With no product to compare, any unscoped file is accepted.
        if (product.isEmpty()) return true
        val root = try {
            parseFlatJsonStringFields(Files.readString(unscoped))
        } catch (e: Exception) {
            // An unreadable file counts as a mismatch, so the scoped path is used.
            return false
        }
        val deviceProduct = root["DeviceProduct"].orEmpty()
        val deviceName = root["DeviceName"].orEmpty()
        // A file that names neither field cannot be ruled out, so it is accepted.
        if (deviceProduct.isEmpty() && deviceName.isEmpty()) return true
        // Either field suffices; for example product "aosp_ral" matches DeviceName "aosp_ral" even
        // if DeviceProduct differs.
        return deviceProduct == product || deviceName == product
    }

    /**
     * Maps a Soong / user lunch target label to the name embedded in
     * `out/soong/soong.&lt;name&gt;.variables`.
     *
     * [lunchTarget] may be a full label (e.g. `aosp_ral-ap2a-userdebug`) or the
     * already-short product name (e.g. `aosp_ral`). If that exact soong.variables
     * filename exists, it is returned as-is. Otherwise build the filename from
     * the first dash-delimited segment (`aosp_ral-ap2a-userdebug` → `aosp_ral`).
     */
    fun resolveProductName(
        androidBuildTop: Path,
        lunchTarget: String,
        outDir: Path = androidBuildTop.resolve("out"),
    ): String {
        val trimmed = lunchTarget.trim()
        val fullLabelFile = outDir.resolve("soong").resolve("soong.$trimmed.variables")
        // An exact file for the full label wins over shortening, so names that contain dashes
        // survive.
        if (fullLabelFile.isRegularFile()) return trimmed
        val short = trimmed.substringBefore('-')
        // A label starting with a dash, e.g. "-x", gives an empty first segment, so the trimmed
        // label is kept.
        return if (short.isNotEmpty()) short else trimmed
    }

    /**
     * Finds the versioned resource directory inside the Clang prebuilts.
     *
     * Path pattern: prebuilts/clang/host/{os}-x86/{clang_version}/lib/clang/{major_version}
     *
     * Returns null if the path does not exist.
     */
    fun resolveResourceDir(
        androidBuildTop: Path,
        info: SoongToolchainInfo,
    ): Path? = resolveResourceDir(androidBuildTop, info, detectHostOs())

    fun resolveResourceDir(
        androidBuildTop: Path,
        info: SoongToolchainInfo,
        hostOs: String,
    ): Path? {
        // A null from the compiler directory lookup passes straight through as null.
        val compilerDir = info.resolveCompilerDir(androidBuildTop, hostOs) ?: return null
        return resolveResourceDirInCompilerDir(compilerDir)
    }

    fun resolveResourceDirInCompilerDir(compilerDir: Path): Path? {
        val clangLib = compilerDir.resolve("lib").resolve("clang")
        if (!clangLib.isDirectory()) return null
        return try {
            // Non-directory entries are skipped, and the last subdirectory in Path sort order is
            // taken. An empty clang directory gives null, and use closes the listing stream.
            Files.list(clangLib).use { entries ->
                entries.filter { it.isDirectory() }
                    .sorted()
                    .toList()
                    .lastOrNull()
            }
        } catch (e: IOException) {
            null
        }
    }

    fun detectHostOs(): String {
        // "Linux" is used when the property is unset; for example "Mac OS X" maps to "darwin", and
        // every other OS maps to "linux".
        val os = System.getProperty("os.name", "Linux").lowercase()
        return when {
            "mac" in os || "darwin" in os -> "darwin"
            else -> "linux"
        }
    }

    // ---- Toolchain version detection ----

    private fun normalizeClangVersion(rawVersion: String): String {
        val trimmed = rawVersion.trim()
        if (trimmed.isEmpty()) {
            return ""
        }

        // Only an "r" followed by a digit gets the prefix: "r522817" becomes "clang-r522817",
        // while "r", "rc1" and "clang-r1" stay unchanged.
        return if (trimmed.startsWith("r") && trimmed.length > 1 && trimmed[1].isDigit()) {
            "clang-$trimmed"
        } else {
            trimmed
        }
    }

    private fun discoverFallbackClangVersion(
        androidBuildTop: Path,
        product: String,
        outDir: Path,
    ): String {
        val soongDir = outDir.resolve("soong")
        // The product-specific Ninja file is tried before the generic build.ninja.
        val productBuildNinja = if (product.isNotEmpty()) {
            listOf(
                soongDir.resolve("build.$product.ninja"),
                soongDir.resolve("build.ninja"),
            )
        } else {
            listOf(soongDir.resolve("build.ninja"))
        }

        // The first file giving a non-empty version wins; missing files give "" and the loop moves
        // on.
        for (ninjaFile in productBuildNinja) {
            val version = parseNinjaHeaderClangVersion(ninjaFile)
            if (version.isNotEmpty()) {
                return version
            }
        }

        // make_vars is named after the product, so it is skipped when there is none.
        if (product.isNotEmpty()) {
            val makeVarsResult = parseMakeVarsClangVersion(soongDir.resolve("make_vars-$product.mk"))
            if (makeVarsResult.isNotEmpty()) {
                return makeVarsResult
            }
        }

        // Last resort: source under the build top rather than the out directory.
        return parseGoGlobalClangDefaultVersion(
            androidBuildTop.resolve("build").resolve("soong").resolve("cc").resolve("config").resolve("global.go"),
        )
    }

    private fun parseNinjaHeaderClangVersion(ninjaFile: Path): String {
        if (!ninjaFile.isRegularFile()) {
            return ""
        }

        return try {
            // useLines reads lazily and closes the reader, so at most the header lines are read.
            // For example, "g.android.soong.cc.config.ClangVersion = r522817" yields
            // "clang-r522817".
            Files.newBufferedReader(ninjaFile).useLines { lines ->
                lines.take(MAX_NINJA_HEADER_LINES)
                    .map { it.trim() }
                    // The header ends at the first rule or build statement.
                    .takeWhile { line -> !line.startsWith("rule ") && !line.startsWith("build ") }
                    .mapNotNull { line ->
                        when {
                            line.startsWith(NINJA_CLANG_VERSION_KEY) -> {
                                val afterKey = line.substring(NINJA_CLANG_VERSION_KEY.length).trimStart()
                                // A prefix match without "=" yields null, and the search
                                // continues.
                                if (afterKey.startsWith("=")) normalizeClangVersion(afterKey.substring(1)) else null
                            }
                            else -> null
                        }
                    }
                    .firstOrNull()
                    ?: ""
            }
        } catch (e: IOException) {
            ""
        }
    }

    private fun parseMakeVarsClangVersion(makeVarsFile: Path): String {
        if (!makeVarsFile.isRegularFile()) {
            return ""
        }

        return try {
            // The whole file is scanned with no line cap; firstNotNullOfOrNull stops at the first
            // usable value.
            Files.newBufferedReader(makeVarsFile).useLines { lines ->
                lines.map { it.trim() }
                    .firstNotNullOfOrNull { line ->
                        if (line.startsWith(MAKE_VARS_CLANG_VERSION_KEY)) {
                            val afterKey = line.substring(MAKE_VARS_CLANG_VERSION_KEY.length).trimStart()
                            val value = when {
                                // ":=" is checked before "=", so "SOONG_LLVM_PREBUILTS_VERSION :=
                                // r1" yields "clang-r1" instead of a value starting with "=".
                                afterKey.startsWith(":=") -> afterKey.substring(2)
                                afterKey.startsWith("=") -> afterKey.substring(1)
                                else -> null
                            }
                            // A key line with neither operator, or with an empty value, normalizes
                            // to "", returns null, and the scan goes on.
                            val version = normalizeClangVersion(value.orEmpty())
                            version.takeIf { it.isNotEmpty() }
                        } else {
                            null
                        }
                    }
                    ?: ""
            }
        } catch (e: IOException) {
            ""
        }
    }

    private fun parseGoGlobalClangDefaultVersion(globalGoFile: Path): String {
        if (!globalGoFile.isRegularFile()) {
            return ""
        }

        return try {
            val fileContent = Files.readString(globalGoFile)
            // Only the first assignment in the file is used.
            val match = GO_CLANG_DEFAULT_VERSION_REGEX.find(fileContent) ?: return ""
            normalizeClangVersion(match.groupValues[1])
        } catch (e: IOException) {
            ""
        }
    }

    // ---- Minimal JSON parsing (no external dependencies) ----

    /**
     * Extracts all "key": "value" string pairs found anywhere in [json], nested ones included.
     */
    private fun parseFlatJsonStringFields(json: String): Map<String, String> {
        val result = HashMap<String, String>()
        // Escaped characters are matched but left unescaped in the result, and only string values
        // are captured, so numbers, booleans, arrays and objects never appear.
        val pattern = Regex(""""([^"\\]*(?:\\.[^"\\]*)*)"\s*:\s*"([^"\\]*(?:\\.[^"\\]*)*)"""")
        for (match in pattern.findAll(json)) {
            // Values are trimmed, and the last occurrence of a repeated key overwrites earlier
            // ones.
            result[match.groupValues[1]] = match.groupValues[2].trim()
        }
        return result
    }

    /**
     * Extracts the value of a JSON object field like "BuildFlags": { ... }.
     * Uses brace counting to find the matching close brace.
     */
    private fun extractJsonObject(json: String, key: String): String? {
        val keyPattern = Regex(""""$key"\s*:\s*\{""")
        // The first match anywhere wins, including one nested inside another object.
        val keyMatch = keyPattern.find(json) ?: return null
        // The loop starts on this brace, so depth becomes 1 on the first iteration.
        val openBrace = keyMatch.range.last // index of '{'

        var depth = 0
        var inString = false
        var escape = false
        for (i in openBrace until json.length) {
            val c = json[i]
            // The character after a backslash is skipped, so an escaped quote does not toggle
            // string state.
            if (escape) { escape = false; continue }
            if (c == '\\') { escape = true; continue }
            if (c == '"') { inString = !inString; continue }
            // Braces inside string values are ignored for depth counting.
            if (inString) continue
            if (c == '{') depth++
            if (c == '}') {
                depth--
                if (depth == 0) return json.substring(openBrace + 1, i)
            }
        }
        // Unbalanced braces give null, so the caller tries BuildVariables or ends with empty
        // flags.
        return null
    }
}
