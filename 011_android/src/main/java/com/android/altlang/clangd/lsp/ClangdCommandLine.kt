package com.android.altlang.clangd.lsp

import com.android.altlang.compdb.ActiveCompDbService
import com.android.altlang.compdb.ClangSkewCompat
import com.android.altlang.compdb.CompDbReader
import com.android.altlang.compdb.CompDbSynthesizer
import com.android.altlang.compdb.SynthesisResult
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import java.io.IOException
import java.lang.invoke.MethodHandles
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

internal const val DEFAULT_MAX_CLANGD_THREADS: Int = 8

internal const val CLANGD_BACKGROUND_THREADS_REGISTRY_KEY: String = "altlang.clangd.background.threads"

/**
 * This is kept as a string because it is written directly as an environment value.
 */
internal const val DEFAULT_CLANGD_MALLOC_ARENA_MAX: String = "2"

/**
 * Matches a `~` only where it starts a path token: at line start, after whitespace, a quote, `[`,
 * `,`, `=`, `:`, or glued to -I/-isystem/-iquote/-idirafter. It must be followed by `/`, end of
 * line, whitespace, a quote or `]`. So `-I~/inc` and `'~/x'` match, but `~tag` does not.
 */
private val TILDE_PATH_TOKEN_REGEX: Regex =
    Regex("""(^|[\s'"\[,=:]|-(?:I|isystem|iquote|idirafter))~(?=/|$|\s|['"\]])""")

internal fun computeClangdThreadCount(): Int {
    val availableProcessors: Int = Runtime.getRuntime().availableProcessors()
    val registryThreads: Int =
        runCatching { Registry.intValue(CLANGD_BACKGROUND_THREADS_REGISTRY_KEY, 0) }
            .getOrDefault(0)
    return computeClangdThreadCount(availableProcessors, registryThreads)
}

internal fun computeClangdThreadCount(availableProcessors: Int, registryThreads: Int): Int {
    // A positive registry value is used as is, without the `DEFAULT_MAX_CLANGD_THREADS` cap.
    if (registryThreads > 0) return registryThreads
    // A quarter of the cores, clamped to 1..8. 2 cores gives 1, 16 gives 4, and 64 gives 8.
    return minOf(DEFAULT_MAX_CLANGD_THREADS, maxOf(1, availableProcessors / 4))
}

// Builds the clangd launch for the project. Returns null when the project is
// untrusted, no clangd executable is resolved, or the compile database file
// can't be created.
internal fun clangdLaunch(
    project: Project,
    osName: String = System.getProperty("os.name").orEmpty(),
): ClangdLaunch? {
    if (!TrustedProjects.isProjectTrusted(project)) return null

    val sessionManager = ClangdSessionManager.getInstance(project)
    val hostSnapshot = sessionManager.resolveHostSnapshot()
    val clangdPath: Path = hostSnapshot.clangdExecutable ?: return null

    val synthesis: SynthesisResult? = recoverCompDbFromDisk(project)
    val compDbFile: Path = synthesis?.compDbFile ?: CompDbSynthesizer.getSynthesizedCompDbFile(project)
    // clangd is always pointed at an existing file. A missing one is created as an empty `[]`
    // array.
    if (!ensureCompDbFileExists(compDbFile)) return null
    val compDbDir: Path? = compDbFile.parent

    val commandLine = GeneralCommandLine(clangdPath.toString())
    commandLine.addParameter("-compile-commands-dir=$compDbDir")
    commandLine.addParameter("-j=${computeClangdThreadCount()}")
    commandLine.addParameter("--background-index")
    commandLine.addParameter("--background-index-priority=background")
    commandLine.addParameter("--pch-storage=memory")

    // Session-manager test hooks override the platform + user-config switches
    // so unit tests can drive macOS and Linux branches on a single host.
    val effectiveOsName: String = sessionManager.osNameOverrideForTests ?: osName

    // The host-supplied clangd config is materialized every launch.
    // `applyHostConfig` early-returns null on Windows (no-op).
    if (compDbDir != null) {
        // A test config override also supplies the home, inferred from its macOS path. Otherwise
        // `user.home` is used, then the parent `HOME`.
        val testOverrida = sessionManager.userConfigFileOverrideForTests
        val userHome: String? =
            testOverrida?.let { inferMacOsUserHomeFromConfigFile(it, effectiveOsName)?.toString() }
                ?: System.getProperty("user.home").takeUnless { it.isNullOrEmpty() }
                ?: commandLine.parentEnvironment["HOME"]
        // The test override replaces the resolved user config file as well.
        val userConfigFile: Path? =
            sessionManager.userConfigFileOverrideForTests
                ?: resolveUserClangdConfigFile(
                    commandLine.parentEnvironment["XDG_CONFIG_HOME"],
                    userHome,
                    effectiveOsName,
                )
        val applied: Path? =
            applyHostConfig(
                commandLine = commandLine,
                compDbDir = compDbDir,
                configYaml = hostSnapshot.configYaml,
                osName = effectiveOsName,
                parentEnv = commandLine.parentEnvironment,
                userHome = userHome,
                userConfigFile = userConfigFile,
            )
        if (applied != null) {
            // The session manager is told only when a config file was actually materialized.
            sessionManager.onHostConfigMaterialized(hostSnapshot.configYaml, effectiveOsName)
        }
    }

    applyLinuxMallocArenaCap(commandLine, effectiveOsName, commandLine.parentEnvironment)

    // Build the effective query-driver list: the host's patterns unioned with
    // the synthesis's compilers, each widened to a parent-directory glob (the
    // bare compiler path when it has no parent).
    //
    // Without a synthesis the host patterns pass through unchanged.
    //
    // Only set `--query-driver` when the list is non-empty.
    val drivers: LinkedHashSet<String> = LinkedHashSet(hostSnapshot.queryDriverPatterns)
    // `--query-driver` depends only on the host patterns. Synthesis compilers widen a non-empty
    // list but never create one.
    if (drivers.isNotEmpty()) {
        val synthCompilers: Set<String> = synthesis?.compilers ?: emptySet()
        for (compiler in synthCompilers) {
            // An unparsable compiler string raises inside runCatching, so the raw string is used
            // instead.
            val parent: String? = runCatching { Path.of(compiler).parent?.toString() }.getOrNull()
            drivers.add(if (parent != null) "$parent/*" else compiler)
        }
        commandLine.addParameter("--query-driver=" + drivers.joinToString(","))
    }
    // The driver list is returned even when empty, and no flag was added in that case.
    return ClangdLaunch(commandLine, drivers.toList(), hostSnapshot)
}

// Materializes the host-supplied clangd configuration.
//
//   - Linux: writes `<compDbDir>/xdg_config/clangd/config.yaml` containing
//     the host's YAML merged with the user's own config, when the host
//     supplied any. Returns the `<compDbDir>/xdg_config` path so
//     `applyHostConfig` can point `XDG_CONFIG_HOME` at it.
//
//   - macOS: writes `<compDbDir>/mac_home/Library/Preferences/clangd/config.yaml`
//     and returns `<compDbDir>/mac_home`, which `applyHostConfig` uses as
//     `HOME`. Existing user content is preserved by merging it after the host
//     YAML as a separate document.
//
//     Because `HOME` is overridden, user HOME-relative paths such as
//     `~/Library/Frameworks` are rewritten to the real user home for `~/...`
//     path tokens in command-line-like YAML fields only (for example
//     Compiler/-I/-isystem/-iquote/-idirafter). Other tilde-prefixed strings,
//     such as Diagnostics.Suppress: ~tag, are left untouched.
//
//   - Windows is skipped.
//
// Idempotency: rewrite only on content change and recreate the parent
// directory if needed. Write failures are logged as a warning and return null.
internal fun materializeHostConfig(
    compDbDir: Path,
    configYaml: String?,
    osName: String = System.getProperty("os.name").orEmpty(),
): Path? =
    materializeHostConfig(
        compDbDir,
        configYaml,
        resolveUserClangdConfigFile(osName),
        resolveRealUserHomePath(),
        osName,
    )

internal fun materializeHostConfig(
    compDbDir: Path,
    configYaml: String?,
    userConfigFile: Path?,
): Path? = materializeHostConfig(compDbDir, configYaml, userConfigFile, realUserHome = null, osName = "Linux")

internal fun materializeHostConfig(
    compDbDir: Path,
    configYaml: String?,
    userConfigFile: Path?,
    osName: String,
): Path? =
    materializeHostConfig(
        compDbDir,
        configYaml,
        userConfigFile,
        realUserHome = inferMacOsUserHomeFromConfigFile(userConfigFile, osName)
            ?: resolveRealUserHomePath(),
        osName = osName,
    )

internal fun materializeHostConfig(
    compDbDir: Path,
    configYaml: String?,
    userConfigFile: Path?,
    realUserHome: Path?,
    osName: String,
): Path? {
    // Empty / whitespace-only `configYaml` keeps the no-config baseline.
    if (configYaml.isNullOrBlank()) return null
    if (isWindows(osName)) return null

    val macos: Boolean = isMacOs(osName)
    val envRoot: Path = if (macos) compDbDir.resolve("mac_home") else compDbDir.resolve("xdg_config")
    val configFile: Path =
        if (macos) {
            envRoot.resolve("Library").resolve("Preferences").resolve("clangd").resolve("config.yaml")
        } else {
            envRoot.resolve("clangd").resolve("config.yaml")
        }
    val userConfigYaml: String? =
        if (userConfigFile != null && userConfigFile != configFile && Files.isRegularFile(userConfigFile)) {
            // An unreadable user config is treated as absent, not as a failure.
            runCatching { Files.readString(userConfigFile, StandardCharsets.UTF_8) }
                .getOrNull()
                ?.let { readUserConfigYaml ->
                    if (macos && realUserHome != null) expandUserHomeTokens(readUserConfigYaml, realUserHome)
                    else readUserConfigYaml
                }
        } else {
            null
        }

    return try {
        val mergedConfigYaml: String = mergeConfigYaml(configYaml, userConfigYaml)
        Files.createDirectories(configFile.parent)
        val existing: String? =
            if (Files.isRegularFile(configFile)) {
                // An unreadable existing file yields null, which forces a rewrite.
                runCatching { Files.readString(configFile, StandardCharsets.UTF_8) }.getOrNull()
            } else {
                null
            }
        // Identical content is not rewritten, so repeated launches leave the file untouched.
        // `envRoot` is still returned.
        if (existing != mergedConfigYaml) {
            Files.writeString(configFile, mergedConfigYaml, StandardCharsets.UTF_8)
        }
        envRoot
    } catch (e: IOException) {
        val log = Logger.getInstance(MethodHandles.lookup().lookupClass())
        log.warn("Could not write clangd config.yaml at $configFile", e)
        null
    }
}

// Appends the user's config to the host config as a separate YAML document. Preserve
// all user settings. User documents are appended after the generated host docs;
// the `---` separator marks a document boundary.
internal fun mergeConfigYaml(hostConfigYaml: String, userConfigYaml: String?): String {
    // A null or blank user config returns the host YAML exactly, with no trailing newline added.
    // Example: host `A: 1\n` and user `B: 2` give `A: 1\n---\nB: 2\n`.
    val userYaml: String = userConfigYaml?.trimStart()?.takeIf { it.isNotEmpty() } ?: return hostConfigYaml
    val hostYaml: String = hostConfigYaml.trimEnd()
    val userDoc: String =
        if (
            userYaml == "---" ||
                userYaml.startsWith("---\n") ||
                userYaml.startsWith("---\r\n") ||
                userYaml.startsWith("--- ") ||
                userYaml.startsWith("---\t")
        ) {
            userYaml
        } else {
            "---\n$userYaml"
        }
    val merged: String = "$hostYaml\n$userDoc"
    // The merged text always ends with exactly one added newline at most.
    return if (merged.endsWith("\n")) merged else "$merged\n"
}

// Returns clangd's user-config file path for the current process environment.
// Uses the production process environment. For a specific user.home,
// call `resolveUserClangdConfigFile(envXdg, userHome, osName)` directly.
internal fun resolveUserClangdConfigFile(osName: String = System.getProperty("os.name").orEmpty()): Path? {
    val xdgConfigHome: String? = System.getenv("XDG_CONFIG_HOME")
    val userHome: String? =
        System.getProperty("user.home").takeUnless { it.isNullOrEmpty() } ?: System.getenv("HOME")
    return resolveUserClangdConfigFile(xdgConfigHome, userHome, osName)
}

// Overload taking the environment explicitly. `userHome` is required on macOS;
// on Linux a non-empty `xdgConfigHomeEnv` takes precedence
// (`$XDG_CONFIG_HOME/clangd/config.yaml`).
internal fun resolveUserClangdConfigFile(
    xdgConfigHomeEnv: String?,
    userHome: String?,
    osName: String = "Linux",
): Path? {
    val clangdUserFileName = "config.yaml"
    val userHomePath: String? = userHome?.takeIf { it.isNotEmpty() }
    return when {
        // On macOS `XDG_CONFIG_HOME` is ignored, and a missing home gives null.
        isMacOs(osName) -> userHomePath?.let {
            Path.of(it, "Library", "Preferences", "clangd", clangdUserFileName)
        }
        !xdgConfigHomeEnv.isNullOrEmpty() ->
            Path.of(xdgConfigHomeEnv, "clangd", clangdUserFileName)
        userHomePath != null ->
            Path.of(userHomePath, ".config", "clangd", clangdUserFileName)
        else -> null
    }
}

// True when `osName` matches a macOS family (`Mac OS X`, `macOS`, `Darwin`).
// Case-insensitive prefix check.
internal fun isMacOs(osName: String): Boolean {
    val normalized = osName.lowercase()
    // `Darwin` and `Mac OS X` both match after lowercasing.
    return normalized.startsWith("mac") || normalized.startsWith("darwin")
}

// True when `osName` matches a Windows family. `materializeHostConfig`
// early-returns null on Windows.
internal fun isWindows(osName: String): Boolean = osName.lowercase().startsWith("windows")

// Rewrites only command-line-like absolute-home-relative path tokens before
// clangd sees a macOS override in HOME. Applies syntactic path tokens
// (`~/...`). Other tilde-prefixed YAML data stays untouched.
//
// Comment lines are skipped to avoid rewriting documentation examples.
internal fun expandUserHomeTokens(userConfigYaml: String, realUserHome: Path): String {
    // Backslashes become `/` and trailing slashes are trimmed so that `~/x` turns into `<home>/x`,
    // never `<home>//x`.
    val homeString: String = realUserHome
        .toAbsolutePath()
        .normalize()
        .toString()
        .replace('\\', '/')
        .trimEnd('/')
    // A home that trims to nothing (the root `/`) would turn `~/x` into `/x`, so the text is
    // returned unchanged.
    if (homeString.isEmpty()) return userConfigYaml
    return userConfigYaml
        .split('\n')
        .joinToString("\n") { line ->
            val trimmed: String = line.trimStart()
            // Only whole comment lines are skipped, leading indentation included. A `#` comment
            // after a value on the same line is still rewritten.
            if (trimmed.startsWith("#")) {
                line
            } else {
                TILDE_PATH_TOKEN_REGEX.replace(line) { match ->
                    "${match.groupValues[1]}$homeString"
                }
            }
        }
}

internal fun resolveRealUserHomePath(): Path? {
    val userHome: String? =
        System.getProperty("user.home").takeUnless { it.isNullOrEmpty() }
            ?: System.getenv("HOME")?.takeIf { it.isNotEmpty() }
    return userHome?.let { runCatching { Path.of(it).toAbsolutePath().normalize() }.getOrNull() }
}

// Infers the user home from a macOS `<home>/Library/Preferences/clangd/config.yaml`
// path; null for any other path or platform.
internal fun inferMacOsUserHomeFromConfigFile(
    userConfigFile: Path?,
    osName: String,
): Path? {
    if (!isMacOs(osName) || userConfigFile == null) return null
    val normalized: Path = userConfigFile.toAbsolutePath().normalize()
    // Example: `/Users/a/Library/Preferences/clangd/config.yaml` gives `/Users/a`. A path too
    // short for three parents gives null.
    val clangdDir: Path = normalized.parent ?: return null
    val preferencesDir: Path = clangdDir.parent ?: return null
    val libraryDir: Path = preferencesDir.parent ?: return null
    val isExpectedMacOsPath: Boolean =
        normalized.fileName?.toString() == "config.yaml" &&
            clangdDir.fileName?.toString() == "clangd" &&
            preferencesDir.fileName?.toString() == "Preferences" &&
            libraryDir.fileName?.toString() == "Library"
    // A path rooted at `/Library` has no parent here, so the result is null.
    return if (isExpectedMacOsPath) libraryDir.parent else null
}

// Convenience overload. Reads `parentEnv` from the underlying
// `GeneralCommandLine`'s parent environment and `userHome` from `user.home`,
// falling back to the parent environment's `HOME`.
internal fun applyHostConfig(
    commandLine: GeneralCommandLine,
    compDbDir: Path,
    configYaml: String?,
    osName: String = System.getProperty("os.name").orEmpty(),
): Path? {
    val userHome: String? =
        System.getProperty("user.home").takeUnless { it.isNullOrEmpty() }
            ?: commandLine.parentEnvironment["HOME"]
    return applyHostConfig(
        commandLine = commandLine,
        compDbDir = compDbDir,
        configYaml = configYaml,
        osName = osName,
        parentEnv = commandLine.parentEnvironment,
        userHome = userHome,
    )
}

// Resolves the user's clangd config file from `parentEnv` and `userHome`.
internal fun applyHostConfig(
    commandLine: GeneralCommandLine,
    compDbDir: Path,
    configYaml: String?,
    osName: String,
    parentEnv: Map<String, String>,
    userHome: String?,
): Path? =
    applyHostConfig(
        commandLine,
        compDbDir,
        configYaml,
        osName,
        parentEnv,
        userHome,
        resolveUserClangdConfigFile(parentEnv["XDG_CONFIG_HOME"], userHome, osName),
    )

// Single entry point applying the host-supplied clangd configuration to a
// `GeneralCommandLine`. Idempotent — re-running with the same inputs
// produces the same on-disk file and the same env-var contract.
//
// Returns the materialized override root path (either `<compDbDir>/
// xdg_config` on Linux or `<compDbDir>/mac_home` on macOS), or null
// when nothing was applied (blank yaml, Windows, or materialization
// failure).
//
// Linux:
//   - `--enable-config` on the clangd command line.
//   - `XDG_CONFIG_HOME` env var pointed at `<compDbDir>/xdg_config` so
//     clangd reads the materialized config.
//
// macOS:
//   - `--enable-config` on the clangd command line.
//   - `HOME` env var pointed at `<compDbDir>/mac_home` so
//     `~/Library/Preferences/clangd/config.yaml` resolves through the
//     materialized path.
//   - If the real user home differs from the materialized override,
//     point user environment directories at the real HOME
//     (XDG config/cache/data/state, ccache, and sccache) unless they
//     were already supplied explicitly.
//
// `userConfigFile` is the path to the user's pre-existing clangd config
// that `materializeHostConfig` merges into the synthesized file.
internal fun applyHostConfig(
    commandLine: GeneralCommandLine,
    compDbDir: Path,
    configYaml: String?,
    osName: String,
    parentEnv: Map<String, String>,
    userHome: String?,
    userConfigFile: Path?,
): Path? {
    // This repeats the callee's checks so `--enable-config` is never added without a config file.
    if (configYaml.isNullOrBlank() || isWindows(osName)) return null

    val realHome: Path? =
        userHome
            ?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { Path.of(it).toAbsolutePath().normalize() }.getOrNull() }
    val envRoot =
        materializeHostConfig(compDbDir, configYaml, userConfigFile, realHome, osName)
            ?: return null
    // The flag is added only after materialization succeeded.
    commandLine.addParameter("--enable-config")
    if (isMacOs(osName)) {
        commandLine.withEnvironment("HOME", envRoot.toString())
        // Both sides are normalized. When the real home already is the override root, no extra
        // directories are set, since they would point into `mac_home`.
        if (realHome != null && realHome != envRoot.toAbsolutePath().normalize()) {
            preserveRealHomeEnvForMacOs(commandLine, realHome, parentEnv)
        }
    } else {
        commandLine.withEnvironment("XDG_CONFIG_HOME", envRoot.toString())
    }
    return envRoot
}

private fun preserveRealHomeEnvForMacOs(
    commandLine: GeneralCommandLine,
    realHome: Path,
    parentEnv: Map<String, String>,
) {
    fun setIfAbsent(
        key: String,
        value: Path,
    ) {
        // An empty value counts as unset, both on the command line and in the parent environment.
        val existingInCommand: String? = commandLine.environment[key]?.takeIf { it.isNotEmpty() }
        // A non-empty inherited value is left to pass through unchanged.
        val existingInParent: String? = parentEnv[key]?.takeIf { it.isNotEmpty() }
        if (existingInCommand == null && existingInParent == null) {
            commandLine.withEnvironment(key, value.toString())
        }
    }

    setIfAbsent("XDG_CONFIG_HOME", realHome.resolve(".config"))
    setIfAbsent("XDG_CACHE_HOME", realHome.resolve(".cache"))
    setIfAbsent("XDG_DATA_HOME", realHome.resolve(".local").resolve("share"))
    setIfAbsent("XDG_STATE_HOME", realHome.resolve(".local").resolve("state"))

    val dotCcache = realHome.resolve(".ccache")
    // `~/.ccache` is used only when it already exists as a directory. Otherwise the macOS cache
    // location is used.
    val ccacheDir =
        if (Files.isDirectory(dotCcache)) dotCcache
        else realHome.resolve("Library").resolve("Caches").resolve("ccache")
    setIfAbsent("CCACHE_DIR", ccacheDir)
    val ccacheConfigCandidates =
        listOf(
            realHome.resolve("Library").resolve("Preferences").resolve("ccache").resolve("ccache.conf"),
            dotCcache.resolve("ccache.conf"),
            realHome.resolve(".config").resolve("ccache").resolve("ccache.conf"),
        )
    // `CCACHE_CONFIGPATH` is set only when a candidate file exists, and the first in list order
    // wins.
    ccacheConfigCandidates.firstOrNull { Files.isRegularFile(it) }?.let {
        setIfAbsent("CCACHE_CONFIGPATH", it)
    }

    val sccacheCacheDir =
        realHome.resolve(".cache").resolve("sccache").takeIf { Files.isDirectory(it) }
            ?: realHome.resolve("Library").resolve("Caches").resolve("Mozilla.sccache")
    setIfAbsent("SCCACHE_DIR", sccacheCacheDir)
    val sccacheConfigCandidates =
        listOf(
            realHome
                .resolve("Library")
                .resolve("Application Support")
                .resolve("Mozilla.sccache")
                .resolve("config"),
            realHome.resolve(".config").resolve("sccache").resolve("config"),
        )
    // `SCCACHE_CONF` is set only when a candidate file exists. The Application Support path is
    // checked first.
    sccacheConfigCandidates.firstOrNull { Files.isRegularFile(it) }?.let {
        setIfAbsent("SCCACHE_CONF", it)
    }
}

// On Linux, caps glibc malloc arenas at `DEFAULT_CLANGD_MALLOC_ARENA_MAX`
// unless `MALLOC_ARENA_MAX` is already set on the command line or in the
// parent environment. Mac/Windows skip the cap; explicit `GeneralCommandLine`
// env wins over parent-env inheritance.
internal fun applyLinuxMallocArenaCap(
    commandLine: GeneralCommandLine,
    osName: String,
    parentEnv: Map<String, String>,
) {
    if (isMacOs(osName) || isWindows(osName)) return
    // Empty values count as unset. The command-line environment is checked before the parent
    // environment.
    val existing: String? =
        commandLine.environment["MALLOC_ARENA_MAX"]?.takeIf { it.isNotEmpty() }
            ?: parentEnv["MALLOC_ARENA_MAX"]?.takeIf { it.isNotEmpty() }
    if (existing == null) {
        commandLine.withEnvironment("MALLOC_ARENA_MAX", DEFAULT_CLANGD_MALLOC_ARENA_MAX)
    }
}

private fun ensureCompDbFileExists(compDbFile: Path): Boolean {
    if (Files.isRegularFile(compDbFile)) return true
    try {
        compDbFile.parent?.let(Files::createDirectories)
        // A non-file already at the path is never overwritten. The following check then returns
        // false.
        if (!Files.exists(compDbFile)) {
            Files.writeString(compDbFile, "[]", StandardCharsets.UTF_8)
        }
        return Files.isRegularFile(compDbFile)
    } catch (e: IOException) {
        val log = Logger.getInstance(MethodHandles.lookup().lookupClass())
        log.warn("Could not initialize empty compile_commands.json at $compDbFile", e)
        return false
    }
}

internal fun recoverCompDbFromDisk(project: Project): SynthesisResult? {
    val service = ActiveCompDbService.getInstance(project)
    // An in-memory synthesis always wins, and the disk is read only when there is none.
    service.activeSynthesis?.let { return it }

    val compDbFile: Path = CompDbSynthesizer.getSynthesizedCompDbFile(project)
    if (!Files.isRegularFile(compDbFile)) return null

    val compilers = linkedSetOf<String>()
    val keys = mutableListOf<CxxFileKey>()
    var count = 0
    try {
        Files.newBufferedReader(compDbFile, StandardCharsets.UTF_8).use { reader ->
            val callDirectory = compDbFile.parent?.toString().orEmpty()
            CompDbReader.forEachEntry(reader, callDirectory) { entry ->
                count += 1
                keys += CxxFileKey.of(entry.sourceFile.toPath())
                // Entries with an empty compiler add no query-driver candidate.
                if (entry.compiler.isNotEmpty()) compilers += entry.compiler
            }
        }
    } catch (e: IOException) {
        val log = Logger.getInstance(MethodHandles.lookup().lookupClass())
        log.warn("Could not read $compDbFile", e)
        return null
    }
    // Files recovered from disk are marked ungated at startup.
    if (keys.isNotEmpty() && !project.isDisposed) {
        ClangdSessionManager.getInstance(project).markUngatedAtStartup(keys)
    }

    val recovered = SynthesisResult(compDbFile, count, compilers, false)
    return service.recoverIfAbsent(recovered)
}

// Appends the skew-compat defines for the resource dir named in `fallbackFlags`
// that the flags don't already contain.
internal fun fallbackFlagsWithSkewCompat(
    fallbackFlags: List<String>,
    clangdMajor: Int?,
): List<String> {
    val defines: List<String> =
        resourceDirFromFlags(fallbackFlags)?.let { ClangSkewCompat.compatDefines(it, clangdMajor) }
            ?: return fallbackFlags
    // Only exact-string absent defines are appended, in their original order.
    val missing: List<String> = defines.filterNot { it in fallbackFlags }
    return if (missing.isEmpty()) fallbackFlags else fallbackFlags + missing
}

private fun resourceDirFromFlags(flags: List<String>): String? {
    for ((index, flag) in flags.withIndex()) {
        // Both `-resource-dir=X` and `-resource-dir X` are accepted, and the first occurrence
        // wins.
        if (flag.startsWith("-resource-dir=")) return flag.removePrefix("-resource-dir=")
        // A trailing `-resource-dir` with no value yields null.
        if (flag == "-resource-dir") return flags.getOrNull(index + 1)
    }
    return null
}
