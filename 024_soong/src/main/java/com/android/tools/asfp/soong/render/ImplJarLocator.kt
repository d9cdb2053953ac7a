package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path

/**
 * Locates the implementation jars of a Soong module among its intermediate
 * stage outputs.
 *
 * Soong produces per-module jars through a series of stages, each in its own
 * directory. Header stages (`turbine/`, `turbine-combined/`, `javac-header/`,
 * `busybox/` and `jarjar/turbine/`) only hold header jars and are skipped.
 * Merged stages (`withres/`, `package-check/`, `jarjar/`, `ravenizer/`,
 * `apimapper/`, `combined/`) hold the merged implementation.
 */
object ImplJarLocator {

    /** Parent directory names of merged-impl stages. */
    private val MERGED_STAGE_DIRS = setOf("withres", "package-check", "jarjar", "ravenizer", "apimapper", "combined")

    /** Parent directory names of header stages. */
    private val HEADER_STAGE_DIRS = setOf("turbine", "turbine-combined", "javac-header", "busybox")

    /**
     * Walks the candidate stages in order and returns the first stage whose
     * non-header, non-companion jars all exist on disk. Companion jars of the
     * same stage that exist on disk are appended after them.
     *
     * Returns `null` when no stage has all of its impl jars on disk.
     */
    fun locate(buildTop: Path, candidates: JarCandidates): List<Path>? {
        // Stages are tried in the given order, so the earliest complete stage wins.
        for (stage in candidates.stages) {
            val nonHeader = stage.filterNot(::isHeaderStage)
            val implJars = nonHeader.filterNot(::isCompanionJar)
            // A stage holding only companion jars is skipped, so companions are never returned on
            // their own.
            if (implJars.isEmpty()) continue
            // Relative paths are taken against buildTop. Normalizing lets `..` segments resolve
            // before the existence check.
            val absImpl = implJars.map { if (it.isAbsolute) it.normalize() else buildTop.resolve(it).normalize() }
            // A stage counts only if every impl jar exists. A partly built stage falls through to
            // the next stage rather than returning a subset.
            if (!absImpl.all(Files::isRegularFile)) continue

            val companions = nonHeader
                .filter { isCompanionJar(it) }
                .map { if (it.isAbsolute) it.normalize() else buildTop.resolve(it).normalize() }
                .filter(Files::isRegularFile)

            // Impl jars always come before companions. Companions that are missing on disk are
            // dropped without disqualifying the stage.
            return absImpl + companions
        }
        return null
    }

    /**
     * Like [locate], but only considers jars that are neither in a header
     * stage nor in a merged stage.
     *
     * When no such stage has all of its jars on disk and no `withres/` jar
     * exists on disk, falls back to the first stage that has existing
     * `combined/` jars. Returns `null` otherwise.
     */
    fun locateUnmerged(buildTop: Path, candidates: JarCandidates): List<Path>? {
        for (stage in candidates.stages) {
            // Merged stages are excluded as well, including jars one level below `jarjar/`.
            val unmerged = stage.filterNot { isHeaderStage(it) || isMergedStage(it) }
            val implJars = unmerged.filterNot(::isCompanionJar)
            if (implJars.isEmpty()) continue
            val absImpl = implJars.map { if (it.isAbsolute) it.normalize() else buildTop.resolve(it).normalize() }
            if (!absImpl.all(Files::isRegularFile)) continue

            val companions = unmerged
                .filter { isCompanionJar(it) }
                .map { if (it.isAbsolute) it.normalize() else buildTop.resolve(it).normalize() }
                .filter(Files::isRegularFile)

            return absImpl + companions
        }

        val hasWithresOnDisk = candidates.stages.flatten().any { path ->
            path.parent?.fileName?.toString() == "withres" &&
                Files.isRegularFile(if (path.isAbsolute) path.normalize() else buildTop.resolve(path).normalize())
        }
        // An existing `withres/` jar blocks the `combined/` fallback entirely, even if no unmerged
        // stage matched.
        if (hasWithresOnDisk) return null

        for (stage in candidates.stages) {
            val existing = stage
                .filter { it.parent?.fileName?.toString() == "combined" }
                .map { if (it.isAbsolute) it.normalize() else buildTop.resolve(it).normalize() }
                .filter(Files::isRegularFile)
            // Unlike the first pass, any non-empty subset of existing `combined/` jars is accepted
            // here.
            if (existing.isNotEmpty()) return existing
        }
        return null
    }

    /**
     * Jars that accompany the impl jar rather than replace it:
     * `turbine-apt-res.jar`, `ksp-res.jar`, and any jar under a `ksp/` directory.
     */
    internal fun isCompanionJar(jar: Path): Boolean {
        // A path with no file name, such as a root, is never treated as a companion.
        val fileName = jar.fileName?.toString() ?: return false
        val parentDirName = jar.parent?.fileName?.toString()
        return fileName == "turbine-apt-res.jar" || parentDirName == "ksp" || fileName == "ksp-res.jar"
    }

    /** Same predicate as [isCompanionJar]. */
    internal fun isKspCompanion(jar: Path): Boolean = isCompanionJar(jar)

    /** True when [jar] lives directly under a sharded javac directory `javac-<N>`. */
    internal fun isShardedJavac(jar: Path): Boolean {
        val parentDirName = jar.parent?.fileName?.toString() ?: return false
        // Match javac-0, javac-1, ..., javac-42.
        if (!parentDirName.startsWith("javac-")) return false
        // A bare `javac-` name has an empty suffix, and `all` on an empty string is true, so it
        // must be rejected here. For example, `javac-12` gives the suffix `12`.
        if (parentDirName.length <= 6) return false
        return parentDirName.substring(6).all { it.isDigit() }
    }

    /**
     * True when [jar] lives under a merged-impl stage directory
     * (`withres`, `package-check`, `jarjar`, `ravenizer`, `apimapper`, `combined`).
     *
     * Matching is path-anchored on the immediate parent directory name
     * rather than substring-matched so library names that happen to
     * contain `combined` or `withres` don't get false-positive routing.
     */
    fun isMergedStage(jar: Path): Boolean {
        val parentDirName = jar.parent?.fileName?.toString() ?: return false
        if (parentDirName in MERGED_STAGE_DIRS) return true
        // Jars one level below `jarjar/` count as merged, except `jarjar/turbine/`.
        val grandparentDirName = jar.parent?.parent?.fileName?.toString()
        // For example, `jarjar/foo/x.jar` counts as merged, while `jarjar/turbine/x.jar` is left
        // to the header check.
        return if (grandparentDirName == "jarjar") parentDirName != "turbine" else false
    }

    /** True when [jar] lives under a per-target header stage directory. */
    internal fun isHeaderStage(jar: Path): Boolean {
        val parentDirName = jar.parent?.fileName?.toString() ?: return false
        if (parentDirName in HEADER_STAGE_DIRS) return true
        val grandparentDirName = jar.parent?.parent?.fileName?.toString()
        return if (grandparentDirName == "jarjar") parentDirName == "turbine" else false
    }

    /**
     * True when any stage holds a jar that is neither a header-stage jar
     * nor a companion jar.
     */
    internal fun hasImplCandidate(candidates: JarCandidates): Boolean =
        candidates.stages.any { stage ->
            stage.any { !isHeaderStage(it) && !isCompanionJar(it) }
        }
}
