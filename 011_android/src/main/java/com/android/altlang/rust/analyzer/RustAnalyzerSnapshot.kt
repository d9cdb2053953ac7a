/*
 * Builds a normalized, immutable description of the rust-analyzer launch state and decides which
 * files it covers. fromReady normalizes every path, captures a stamp per linked project and calls
 * collectExtraRoots. That method gathers directories outside the workspace from four sources:
 * explicit roots, symlink targets, std-source layouts next to the analyzer binary, and directories
 * read from linked JSON project files. Parsed linked-project results sit in a process-wide cache
 * and are reused while the file's stamp and the workspace root both match. collapseExtraRoots
 * drops roots nested inside other roots, and coversFile checks a path against the workspace root
 * and the remaining extra roots.
 */
package com.android.altlang.rust.analyzer

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.annotations.TestOnly

/**
 * An immutable view of the rust-analyzer host state, built from a
 * [RustAnalyzerHostState.Ready] state by [fromReady].
 *
 * [extraRoots] describes additional directories outside the workspace root that rust-analyzer
 * may open while loading external crates - sysroot library sources and directories named by
 * linked `rust-project.json` files.
 */
data class RustAnalyzerSnapshot(
    val workspaceRoot: Path,
    val rustAnalyzer: Path,
    val linkedProjects: List<Path>,
    val linkedProjectStamps: List<LinkedProjectStamp>,
    val extraRoots: List<Path>,
    val rustfmtConfig: Path?,
) {
    /**
     * Compares every field except linkedProjectStamps, so snapshots whose linked files changed on
     * disk but whose paths are all equal still report the same launch parameters.
     */
    fun hasSameLaunchParameters(other: RustAnalyzerSnapshot): Boolean =
        workspaceRoot == other.workspaceRoot &&
            rustAnalyzer == other.rustAnalyzer &&
            linkedProjects == other.linkedProjects &&
            extraRoots == other.extraRoots &&
            rustfmtConfig == other.rustfmtConfig

    /**
     * True when [filePath] sits within the workspace root or any of the [extraRoots].
     *
     * Takes a [Path] rather than a [VirtualFile]; [coversVirtualFile] does the
     * `VirtualFile.path` -> `Path` conversion.
     */
    fun coversFile(filePath: Path): Boolean {
        // Normalizing removes ".." segments before the prefix test, so with workspaceRoot /w the
        // path /w/src/../../etc becomes /etc and is not covered.
        val norm = filePath.toAbsolutePath().normalize()
        // Only strict descendants count; the root itself is excluded. Path.startsWith compares
        // whole name elements, so /w2/x is not under /w.
        if (norm != workspaceRoot && norm.startsWith(workspaceRoot)) return true
        // Extra roots use the same strict-descendant rule as the workspace root.
        return extraRoots.any { root -> norm != root && norm.startsWith(root) }
    }

    fun coversVirtualFile(file: VirtualFile): Boolean {
        // Path.of can throw for strings the default filesystem cannot represent; such files are
        // reported as not covered instead of propagating the exception.
        val path = runCatching { Path.of(file.path).toAbsolutePath().normalize() }.getOrNull()
            ?: return false
        return coversFile(path)
    }

    companion object {
        /**
         * Used only by isAllowedExternalRoot to reject /tmp itself as an extra root;
         * subdirectories of /tmp remain allowed.
         */
        private val TMP_ROOT: Path = Path.of("/tmp")
        /**
         * Shared by every snapshot and thread and keyed by the linked file's path string. Entries
         * are overwritten on a stale hit but never removed.
         */
        private val linkedProjectRootsCache = ConcurrentHashMap<String, CachedLinkedProjectRoots>()

        /**
         * Incremented once per directory probe in addNormalizedDirectoryWithRealPath, including
         * probes of missing paths, so tests can count filesystem checks.
         */
        @TestOnly
        internal val directoryProbeCountForTests = AtomicInteger(0)

        /**
         * Invoked just before a linked file is actually read, which happens only on a cache miss.
         */
        @Volatile
        @TestOnly
        internal var linkedProjectParseHookForTests: ((Path) -> Unit)? = null

        /**
         * Every path is made absolute and normalized first, so equality and startsWith checks
         * elsewhere compare like with like.
         */
        fun fromReady(ready: RustAnalyzerHostState.Ready): RustAnalyzerSnapshot {
            val normRoot = ready.workspaceRoot.toAbsolutePath().normalize()
            val normAnalyzer = ready.rustAnalyzer.toAbsolutePath().normalize()
            val normLinked = ready.linkedProjects.map { it.toAbsolutePath().normalize() }
            val stamps = normLinked.map(LinkedProjectStamp::capture)
            // Drops the filesystem root (nameCount 0) and anything inside the workspace, which
            // workspaceRoot already covers. Example: root /w with extras [/, /w/vendor, /opt/sdk]
            // keeps only /opt/sdk.
            val explicitExtraRoots = ready.extraRoots
                .map { it.toAbsolutePath().normalize() }
                .filter { it.nameCount > 0 && !it.startsWith(normRoot) }
            // Stamps are passed in so linked-project discovery can reuse cached results for
            // unchanged files.
            val normExtraRoots = collectExtraRoots(
                normRoot = normRoot,
                normAnalyzer = normAnalyzer,
                stamps = stamps,
                explicitExtraRoots = explicitExtraRoots,
            )
            // Normalized for consistent comparison in hasSameLaunchParameters; it plays no part in
            // coverage.
            val normRustfmt = ready.rustfmtConfig?.toAbsolutePath()?.normalize()
            return RustAnalyzerSnapshot(
                workspaceRoot = normRoot,
                rustAnalyzer = normAnalyzer,
                linkedProjects = normLinked,
                linkedProjectStamps = stamps,
                extraRoots = normExtraRoots,
                rustfmtConfig = normRustfmt,
            )
        }

        /**
         * Candidates are added in order: explicit roots, the workspace root's real target,
         * explicit roots' real targets, toolchain sysroot sources, then linked-project
         * directories. The LinkedHashSet keeps that order and drops exact duplicates.
         */
        internal fun collectExtraRoots(
            normRoot: Path,
            normAnalyzer: Path,
            stamps: List<LinkedProjectStamp>,
            explicitExtraRoots: List<Path>,
        ): List<Path> {
            val candidates = LinkedHashSet<Path>()
            // Explicit roots go in without an existence check; only their symlink targets are
            // probed below.
            candidates += explicitExtraRoots
            val seenCandidates = HashSet<Path>()
            // seenCandidates is shared with the sysroot probes, so a sysroot directory equal to an
            // explicit root is not probed twice.
            seenCandidates.add(normRoot)

            // If the workspace root is a symlink, its real target is added so files opened through
            // the real path are still covered. Example: /w linking to /data/w adds /data/w.
            addRealDirectoryIfExternal(normRoot, normRoot, candidates)

            for (explicitExtra in explicitExtraRoots) {
                // Repeated explicit roots are probed only once.
                if (!seenCandidates.add(explicitExtra)) continue
                addRealDirectoryIfExternal(explicitExtra, normRoot, candidates)
            }

            discoverToolchainSysrootRoots(
                normAnalyzer = normAnalyzer,
                normRoot = normRoot,
                seenCandidates = seenCandidates,
                out = candidates,
            )

            // Linked-project results bypass seenCandidates; duplicates are merged only by the
            // candidate set.
            for (stamp in stamps) {
                candidates += discoverLinkedProjectExternalRoots(stamp, normRoot)
            }

            return collapseExtraRoots(candidates)
        }

        /**
         * Keeps first-seen order and removes any candidate lying strictly under another candidate,
         * comparing each pair. Example: [/opt/rust, /opt/rust/lib, /srv] becomes [/opt/rust,
         * /srv].
         */
        internal fun collapseExtraRoots(candidates: Iterable<Path>): List<Path> {
            val unique = candidates.distinct()
            return unique.filter { candidate ->
                unique.none { other -> other != candidate && candidate.startsWith(other) }
            }
        }

        /**
         * Probes the parent and grandparent directories of the configured `rust-analyzer`
         * executable for the `lib/rustlib/src/rust` and `src/stdlibs` std-source layouts.
         */
        private fun discoverToolchainSysrootRoots(
            normAnalyzer: Path,
            normRoot: Path,
            seenCandidates: HashSet<Path>,
            out: MutableSet<Path>,
        ) {
            // Example: /opt/tc/bin/rust-analyzer probes /opt/tc/bin and /opt/tc. An analyzer
            // directly under / has no grandparent, so only / is probed.
            val toolchainDirs = listOfNotNull(normAnalyzer.parent, normAnalyzer.parent?.parent).distinct()
            for (dir in toolchainDirs) {
                // Each probe passes through seenCandidates, then through the directory and
                // external-root checks.
                addExistingDirectoryWithRealPath(
                    dir.resolve("lib/rustlib/src/rust"),
                    normRoot,
                    seenCandidates,
                    out,
                )
                addExistingDirectoryWithRealPath(
                    dir.resolve("src/stdlibs"),
                    normRoot,
                    seenCandidates,
                    out,
                )
            }
        }

        /**
         * Holds the inputs a cached result depended on so a lookup can confirm it is still valid.
         */
        private data class CachedLinkedProjectRoots(
            val stamp: LinkedProjectStamp,
            val workspaceRoot: Path,
            val roots: List<Path>,
        )

        /**
         * Reads a linked `.json` project file for sysroot, include and `OUT_DIR` directories
         * outside the workspace. Results are cached per file path, stamp and workspace root.
         */
        internal fun discoverLinkedProjectExternalRoots(
            stamp: LinkedProjectStamp,
            normRoot: Path,
        ): List<Path> {
            /**
             * A stamp length of zero or below returns nothing and writes nothing to the cache.
             */
            if (stamp.length <= 0L) return emptyList()
            val fileName = stamp.path.fileName?.toString() ?: return emptyList()
            /**
             * Only names ending in .json are parsed; any other linked file contributes no roots.
             */
            if (!fileName.endsWith(".json")) return emptyList()

            val cacheKey = stamp.path.toString()
            val cached = linkedProjectRootsCache[cacheKey]
            /**
             * Both stamp and workspace root must match, because relative entries fall back to
             * resolving against normRoot.
             */
            if (cached != null && cached.stamp == stamp && cached.workspaceRoot == normRoot) {
                return cached.roots
            }

            linkedProjectParseHookForTests?.invoke(stamp.path)

            /**
             * Relative entries in the file resolve against the file's own directory first;
             * normRoot is used when the path has no parent.
             */
            val linkedDir = stamp.path.parent ?: normRoot
            val collector = LinkedProjectRootCollector(
                linkedDir = linkedDir,
                normRoot = normRoot,
            )

            /**
             * Any exception, from I/O or malformed JSON, stops parsing. Directories collected up
             * to that point are still probed and cached.
             */
            try {
                Files.newBufferedReader(stamp.path, StandardCharsets.UTF_8).use { reader ->
                    JsonReader(reader).use { jsonReader ->
                        if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
                            // A top-level value that is not an object yields no candidates, and
                            // the empty result is still cached.
                            return@use
                        }
                        collector.readRustProjectObject(jsonReader)
                    }
                }
            } catch (_: Exception) {
            }

            val discovered = LinkedHashSet<Path>()
            /**
             * Each candidate is probed. Existing directories outside the workspace are kept,
             * together with their real paths when those differ.
             */
            for (candidateDir in collector.candidateDirs) {
                addNormalizedDirectoryWithRealPath(candidateDir, normRoot, discovered)
            }

            val collapsed = collapseExtraRoots(discovered)
            /**
             * Results are cached even after a failed parse, so a broken file is not re-read until
             * its stamp or the workspace root changes.
             */
            linkedProjectRootsCache[cacheKey] = CachedLinkedProjectRoots(
                stamp = stamp,
                workspaceRoot = normRoot,
                roots = collapsed,
            )
            return collapsed
        }

        /**
         * Created once per parse. It holds the deduplication set and the relative-directory cache
         * for that file only.
         */
        private class LinkedProjectRootCollector(
            private val linkedDir: Path,
            private val normRoot: Path,
        ) {
            private val seenCandidates = HashSet<Path>()
            /**
             * Remembers, per relative path, which base directory resolveRelativeDirectory chose,
             * avoiding repeated isDirectory checks within one parse.
             */
            private val relativeDirCache = HashMap<Path, Path>()
            val candidateDirs = ArrayList<Path>()

            /**
             * Recurses through sysroot_project, so a nested project's sysroot and crates feed the
             * same collector. Unknown keys are skipped whole.
             */
            fun readRustProjectObject(reader: JsonReader) {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "sysroot" -> {
                            // A sysroot yields three candidates in this order: its rust source
                            // layout, its stdlibs layout, then the sysroot itself; collapse later
                            // keeps only the outermost.
                            readOptionalString(reader)?.let { resolveLinkedDirectory(it) }?.let { sysrootDir ->
                                addCandidate(sysrootDir.resolve("lib/rustlib/src/rust"))
                                addCandidate(sysrootDir.resolve("src/stdlibs"))
                                addCandidate(sysrootDir)
                            }
                        }
                        "sysroot_src" -> {
                            // sysroot_src is used directly as a directory, without appending any
                            // source layout.
                            readOptionalString(reader)?.let(::addResolvedDirectory)
                        }
                        "sysroot_project" -> {
                            // Non-object values are skipped so the reader stays aligned on the
                            // next key.
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                readRustProjectObject(reader)
                            } else {
                                reader.skipValue()
                            }
                        }
                        "crates" -> {
                            // Array elements that are not objects are skipped individually.
                            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                        readCrateObject(reader)
                                    } else {
                                        reader.skipValue()
                                    }
                                }
                                reader.endArray()
                            } else {
                                reader.skipValue()
                            }
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            /**
             * Reads root_module, env and source from one crate entry; every other field is
             * skipped.
             */
            private fun readCrateObject(reader: JsonReader) {
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "root_module" -> {
                            // root_module names a file, so its parent directory becomes the
                            // candidate. Example: "src/lib.rs" yields the src directory.
                            readOptionalString(reader)?.let(::resolveRootModuleParent)?.let(::addCandidate)
                        }
                        "env" -> readCrateEnvObject(reader)
                        "source" -> readCrateSourceObject(reader)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            private fun readCrateSourceObject(reader: JsonReader) {
                // A source value that is not an object is skipped whole.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    return
                }

                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "include_dirs" -> {
                            // Non-string include entries are skipped by readOptionalString; string
                            // entries are resolved as directories.
                            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    readOptionalString(reader)?.let(::addResolvedDirectory)
                                }
                                reader.endArray()
                            } else {
                                reader.skipValue()
                            }
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            private fun readCrateEnvObject(reader: JsonReader) {
                // Only OUT_DIR is read from the environment; other variables are skipped.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    return
                }

                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "OUT_DIR" -> readOptionalString(reader)?.let(::addResolvedDirectory)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            private fun addResolvedDirectory(raw: String) {
                resolveLinkedDirectory(raw)?.let { addCandidate(it) }
            }

            /**
             * Normalizes and deduplicates while keeping first-seen order in candidateDirs.
             */
            private fun addCandidate(candidate: Path) {
                val norm = candidate.toAbsolutePath().normalize()
                if (seenCandidates.add(norm)) {
                    candidateDirs.add(norm)
                }
            }

            /**
             * Blank or unparsable strings give null; an absolute path gives the parent of its
             * normalized form.
             */
            private fun resolveRootModuleParent(raw: String): Path? {
                if (raw.isBlank()) return null
                val parsed = runCatching { Path.of(raw) }.getOrNull() ?: return null
                if (parsed.isAbsolute) {
                    return parsed.normalize().parent
                }

                val normRel = parsed.normalize()
                // When the project file sits in the workspace root, both possible bases are the
                // same, so no directory probe is needed.
                if (linkedDir == normRoot) {
                    return normRoot.resolve(normRel).toAbsolutePath().normalize().parent
                }

                // A bare file name such as "lib.rs" has no parent, so "." is used, meaning the
                // linked directory itself if it exists.
                val parentRel = normRel.parent?.takeIf { it.toString().isNotEmpty() } ?: Path.of(".")
                return resolveRelativeDirectory(parentRel)
            }

            private fun resolveLinkedDirectory(raw: String): Path? {
                if (raw.isBlank()) return null
                val parsed = runCatching { Path.of(raw) }.getOrNull() ?: return null
                if (parsed.isAbsolute) {
                    return parsed.normalize()
                }

                val normRel = parsed.normalize()

                // With identical bases, the path resolves against normRoot without consulting the
                // cache.
                if (linkedDir == normRoot) {
                    return normRoot.resolve(normRel).toAbsolutePath().normalize()
                }

                return resolveRelativeDirectory(normRel)
            }

            /**
             * Prefers the linked file's directory when the result exists, otherwise falls back to
             * the workspace root. Example: linkedDir /p with "gen" gives /p/gen if that is a
             * directory, else /w/gen.
             */
            private fun resolveRelativeDirectory(normRel: Path): Path =
                relativeDirCache.getOrPut(normRel) {
                    val fromLinkedDir = linkedDir.resolve(normRel).toAbsolutePath().normalize()
                    if (Files.isDirectory(fromLinkedDir)) {
                        fromLinkedDir
                    } else {
                        normRoot.resolve(normRel).toAbsolutePath().normalize()
                    }
                }
        }

        /**
         * Nulls, numbers, arrays and objects are consumed and give null, keeping the reader
         * positioned after the value.
         */
        private fun readOptionalString(reader: JsonReader): String? =
            if (reader.peek() == JsonToken.STRING) {
                reader.nextString()
            } else {
                reader.skipValue()
                null
            }

        private fun addExistingDirectoryWithRealPath(
            candidate: Path,
            normRoot: Path,
            seenCandidates: HashSet<Path>,
            out: MutableSet<Path>,
        ) {
            val norm = candidate.toAbsolutePath().normalize()
            // A path already probed is skipped, which keeps the probe counter and filesystem calls
            // at one per distinct path.
            if (!seenCandidates.add(norm)) return
            addNormalizedDirectoryWithRealPath(norm, normRoot, out)
        }

        private fun addNormalizedDirectoryWithRealPath(
            norm: Path,
            normRoot: Path,
            out: MutableSet<Path>,
        ) {
            // Counted before the existence check, so probes of missing paths count too.
            directoryProbeCountForTests.incrementAndGet()
            if (!Files.isDirectory(norm)) return

            // Both the normalized path and its real target may be added. A link /opt/link pointing
            // to /srv/rust adds both, and collapse keeps both because neither is nested in the
            // other.
            if (isAllowedExternalRoot(norm, normRoot)) {
                out.add(norm)
            }
            addRealDirectoryIfExternal(norm, normRoot, out)
        }

        private fun addRealDirectoryIfExternal(
            candidate: Path,
            normRoot: Path,
            out: MutableSet<Path>,
        ) {
            // toRealPath resolves symlinks and throws IOException for missing paths; those
            // candidates are skipped.
            val real = try {
                candidate.toRealPath()
            } catch (_: IOException) {
                return
            }
            // Equal paths mean no symlink was involved, so there is nothing new to add.
            if (real == candidate) return
            if (!isAllowedExternalRoot(real, normRoot)) return
            if (real in out) return
            // Only add the resolved path if it is a directory.
            if (!Files.isDirectory(real)) return
            out.add(real)
        }

        /**
         * True for paths outside the workspace root that may be added as extra roots:
         * anything except the filesystem root, `/tmp`, and paths under [normRoot].
         */
        private fun isAllowedExternalRoot(candidate: Path, normRoot: Path): Boolean {
            // The filesystem root has no name elements and would cover every file, so it is
            // rejected.
            if (candidate.nameCount == 0) return false
            if (candidate == TMP_ROOT) return false
            // Paths inside the workspace are already covered by workspaceRoot.
            if (candidate.startsWith(normRoot)) return false
            return true
        }
    }
}
