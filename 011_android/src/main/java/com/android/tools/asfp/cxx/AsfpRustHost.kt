/*
 * Connects the Rust analyzer host hook to ASFP projects and supplies the path, message and
 * file-check helpers it relies on. The two host methods only forward to a service obtained for the
 * given project. The companion helpers find the rust-analyzer binary under the workspace, decide
 * whether Soong intermediates live outside the workspace, render paths for messages, and build the
 * warning shown when no rust-project.json exists. The shape check keeps its results in a shared
 * concurrent map, so a file is parsed again only when its size or modification time changes.
 */
package com.android.tools.asfp.cxx

import com.android.altlang.rust.analyzer.RustAnalyzerHost
import com.android.altlang.rust.analyzer.RustAnalyzerHostState
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.openapi.project.Project
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds no state of its own; both overrides fetch the project's AsfpRustHostService on every call
 * and return its answer unchanged.
 */
class AsfpRustHost : RustAnalyzerHost {

    override fun appliesTo(project: Project): Boolean =
        AsfpRustHostService.getInstance(project).appliesTo()

    override fun state(project: Project, emitWarnings: Boolean): RustAnalyzerHostState =
        AsfpRustHostService.getInstance(project).evaluateState(emitWarnings)

    companion object {
        const val NOTIFICATION_GROUP_ID: String = "Asfp Action Required"
        const val NOTIFICATION_TITLE: String = "Rust configuration"

        const val ASFP_PROJECT_CONFIG_FILE_NAME: String = ".asfp-project"
        const val SOONG_RUST_PROJECT_SUFFIX: String = "soong/rust-project.json"
        const val RUST_FORMAT_REL_PATH: String = "build/soong/scripts/rustfmt.toml"
        // Order matters: the first entry that exists wins, and the first entry is also the
        // fallback when none exists.
        val RUST_ANALYZER_PATHS = listOf(
            "prebuilts/rust-toolchain/linux-x86/stable/rust-analyzer",
            "prebuilts/rust/linux-x86/stable/rust-analyzer",
        )

        // Shape check results keyed by normalized path; reused while mtime and size are unchanged.
        private val shapeValidationCache = ConcurrentHashMap<String, CachedShapeValidation>()

        // Never returns null. If only the second candidate exists, the result is
        // root/prebuilts/rust/linux-x86/stable/rust-analyzer. If neither exists, the first
        // candidate's path is returned anyway, so callers must check that it exists.
        internal fun findRustAnalyzerExe(workspaceRoot: Path): Path {
            val resolved = RUST_ANALYZER_PATHS.firstNotNullOfOrNull { relativePath ->
                workspaceRoot.resolve(relativePath).takeIf { Files.isRegularFile(it) }
            }
            if (resolved != null) return resolved
            return workspaceRoot.resolve(RUST_ANALYZER_PATHS.first())
        }

        // Returns the intermediates directory only when it lies outside the workspace, and null
        // otherwise. An out dir already outside the root is returned without touching the
        // filesystem. Otherwise symlinks are resolved: with root /w and /w/out linked to /big/out,
        // the result is /big/out/soong/.intermediates, while a plain /w/out gives null.
        internal fun computeExternalIntermediatesRoot(workspaceRoot: Path, outDir: Path): Path? {
            val rootNorm = workspaceRoot.toAbsolutePath().normalize()
            val outNorm = outDir.toAbsolutePath().normalize()
            val intermediates = outNorm.resolve("soong/.intermediates")
            if (!outNorm.startsWith(rootNorm)) return intermediates
            val realIntermediates = try {
                if (Files.isDirectory(intermediates)) {
                    intermediates.toRealPath()
                } else {
                    // toRealPath needs an existing path, so when intermediates is not there yet
                    // the out dir's real path is resolved and the suffix is appended.
                    outNorm.toRealPath().resolve("soong/.intermediates")
                }
            } catch (e: IOException) {
                // A missing or unreadable out dir makes toRealPath throw; this is reported as
                // null.
                return null
            }
            return realIntermediates.takeIf { !it.startsWith(rootNorm) }
        }

        internal fun displayRustProjectPath(workspaceRoot: Path, outDir: Path): String {
            return relativizeToWorkspace(
                workspaceRoot,
                outDir.toAbsolutePath().normalize().resolve(SOONG_RUST_PROJECT_SUFFIX)
            )
        }

        internal fun displayAsfpRustProjectPath(workspaceRoot: Path, outDir: Path): String {
            return relativizeToWorkspace(
                workspaceRoot,
                AsfpCxxQuerySync.rustProjectJsonPath(outDir.toAbsolutePath().normalize())
            )
        }

        // With root /w, the candidate /w/out/soong/rust-project.json becomes
        // "out/soong/rust-project.json", always with forward slashes. A path outside the root is
        // returned as its absolute normalized string.
        internal fun relativizeToWorkspace(workspaceRoot: Path, candidate: Path): String {
            val rootNorm = workspaceRoot.toAbsolutePath().normalize()
            val candidateNorm = candidate.toAbsolutePath().normalize()
            return if (candidateNorm.startsWith(rootNorm)) {
                rootNorm.relativize(candidateNorm).toString().replace('\\', '/')
            } else {
                candidateNorm.toString()
            }
        }

        // Always three lines. When Rust is disabled it points at Soong's own rust-project.json and
        // explains how to enable Rust. Otherwise it points at the ASFP-generated path and picks a
        // cause line from the index state.
        internal fun missingRustProjectWarning(
            workspaceRoot: Path,
            config: AsfpCxxProjectConfig,
            indexState: AsfpCxxIndexState
        ): String {
            val outDir = config.outDir.toAbsolutePath().normalize()
            if (!config.rustEnabled) {
                val displayPath = displayRustProjectPath(workspaceRoot, outDir)
                return listOf(
                    "No rust-project.json found at $displayPath.",
                    "You can create it by adding 'rust' in the other_languages section of $ASFP_PROJECT_CONFIG_FILE_NAME and syncing.",
                    "Rust language support is disabled."
                ).joinToString("\n")
            }
            val asfpDisplayPath = displayAsfpRustProjectPath(workspaceRoot, outDir)
            // A lambda, so the top ninja file is resolved only in the two branches that need it.
            val missingNinjaCause = {
                val ninjaPath = relativizeToWorkspace(
                    workspaceRoot,
                    AsfpNinjaIndexBuilder.resolveTopNinjaFile(workspaceRoot, config.product, outDir)
                )
                "Soong build graph ($ninjaPath) has not been generated yet; " +
                    "sync the project or run a build for '${config.product}'."
            }
            val causeLine = when (indexState) {
                AsfpCxxIndexState.NinjaNotGenerated -> missingNinjaCause()
                is AsfpCxxIndexState.Failed ->
                    "Ninja compile index build for '${config.product}' failed " +
                        "(${indexState.summary}); sync the project or retry the index build."
                AsfpCxxIndexState.Cancelled ->
                    "Ninja compile index build for '${config.product}' was cancelled; " +
                        "sync the project to generate the Rust crate graph."
                AsfpCxxIndexState.Ready ->
                    "No Rust modules with existing crate roots were found in the Soong build graph " +
                        "for '${config.product}'."
                // For these states no build result exists yet, so the message depends on whether
                // the top ninja file is already present.
                AsfpCxxIndexState.Unconfigured,
                AsfpCxxIndexState.NotBuilt,
                AsfpCxxIndexState.Building -> {
                    if (!config.hasTopNinjaFile()) missingNinjaCause()
                    else "Sync the project to generate the Rust crate graph for '${config.product}'."
                }
            }
            return listOf(
                "No rust-project.json found at $asfpDisplayPath.",
                causeLine,
                "Rust language support is disabled."
            ).joinToString("\n")
        }

        // An IOException, such as a missing file, gives false instead of propagating.
        internal fun isSameFile(first: Path, second: Path): Boolean {
            return try {
                Files.isSameFile(first, second)
            } catch (e: IOException) {
                false
            }
        }

        // True only for a non-empty regular file whose entire document is one JSON object with a
        // "crates" array of objects holding at least one element. For example, {"crates":[]} and
        // {"crates":[1]} are both false. If "crates" repeats, every occurrence is checked, and one
        // non-empty array is enough.
        internal fun hasValidRustProjectShape(file: Path): Boolean {
            if (!Files.isRegularFile(file)) return false
            // A file whose size can't be read counts as length 0 and is rejected before any
            // parsing.
            val length = runCatching { Files.size(file) }.getOrDefault(0L)
            if (length <= 0L) return false
            // If the modification time can't be read, -1 is stored, so the cache still works while
            // the failure persists.
            val lastModified = runCatching { Files.getLastModifiedTime(file).toMillis() }
                .getOrDefault(-1L)
            val key = file.toAbsolutePath().normalize().toString()
            // A hit needs both the modification time and the length to match; a change to either
            // forces a new parse.
            val cached = shapeValidationCache[key]
            if (cached != null &&
                cached.lastModifiedMillis == lastModified &&
                cached.length == length) {
                return cached.valid
            }

            val valid = try {
                Files.newBufferedReader(file, StandardCharsets.UTF_8).use { reader ->
                    JsonReader(reader).use { json ->
                        if (json.peek() != JsonToken.BEGIN_OBJECT) return@use false
                        json.beginObject()
                        var hasNonEmptyCrates = false
                        while (json.hasNext()) {
                            if (json.nextName() == "crates") {
                                if (json.peek() != JsonToken.BEGIN_ARRAY) return@use false
                                json.beginArray()
                                while (json.hasNext()) {
                                    if (json.peek() != JsonToken.BEGIN_OBJECT) return@use false
                                    // Each crate object is skipped whole; its fields are never
                                    // inspected.
                                    json.skipValue()
                                    hasNonEmptyCrates = true
                                }
                                json.endArray()
                            } else {
                                json.skipValue()
                            }
                        }
                        json.endObject()
                        // Content after the closing brace makes the result false, either through
                        // this check or through an exception caught below.
                        hasNonEmptyCrates && json.peek() == JsonToken.END_DOCUMENT
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON and read errors both count as invalid.
                false
            }
            // Invalid results are cached too, so a bad file is not read again until its size or
            // modification time changes. Entries are never removed from the map.
            shapeValidationCache[key] = CachedShapeValidation(lastModified, length, valid)
            return valid
        }

        private data class CachedShapeValidation(
            val lastModifiedMillis: Long,
            val length: Long,
            val valid: Boolean
        )
    }
}
