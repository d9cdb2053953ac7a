/*
 * Decides whether a module's resolved.deps lockfile still matches the dependencies declared for
 * it, and writes a new lockfile when it does not. The map-based overload pulls the declared
 * dependencies out of the raw module map per source set and hands them to the list-based check.
 * That check reads the lockfile through a cache keyed by the lockfile File. writeAndVerifyLockfile
 * serializes a ModuleLock and compares it with the file on disk. It then reports an error in
 * VERIFY mode, or writes through a temp file, and on both the unchanged and written paths stores
 * the lock in context.lockfileCache so later checks can skip parsing.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumeFileUtils
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import kotlinx.coroutines.runBlocking
import org.melrator.core.dependencies.model.MavenCoordinate

internal object LockfileStateManager {

    /**
     * Checks if the lockfile is up to date by comparing the YAML configuration against the resolved lockfile.
     * Returns true if the lockfile is up to date and does not need to be regenerated.
     */
    fun isLockfileUpToDate(
        moduleDir: File,
        allDeps: Map<SourceSet, List<RawDependency>>,
        lockfileCache: MutableMap<File, ModuleLock> = mutableMapOf(),
        reporter: ProblemReporter? = null,
    ): Boolean {
        val moduleFile = File(moduleDir, "lightbuild.yaml")
        // A module without lightbuild.yaml has nothing to lock and counts as up to date, while a
        // missing resolved.deps always counts as stale.
        if (!moduleFile.exists()) return true
        val lockfile = File(moduleDir, "resolved.deps")
        if (!lockfile.exists()) return false

        // A cache hit skips parsing; a parse result of null returns false and leaves the cache
        // untouched.
        val lock: ModuleLock = lockfileCache[lockfile] ?: YamlParser.parseLockfile(lockfile, reporter)?.also {
            lockfileCache[lockfile] = it
        } ?: return false

        // When every source set declares nothing, the lock must be entirely empty, so a single
        // leftover dependency definition makes it stale.
        if (allDeps.values.all { it.isEmpty() }) {
            return lock.sourceSets.isEmpty() && lock.dependencies.isEmpty()
        }

        if (lock.sourceSets.isEmpty()) return false

        val lockSourceSetNames = lock.sourceSets.keys
        val nonEmptySourceSets = allDeps.filter { it.value.isNotEmpty() }.keys.map { it.name }.toSet()
        // Only source sets with declarations must be present in the lock; extra source sets in the
        // lock are not rejected here.
        if (!lockSourceSetNames.containsAll(nonEmptySourceSets)) return false

        val lockDepsBySourceSet = lock.sourceSets

        for ((sourceSet, declaredList) in allDeps) {
            val lockRefs: List<DependencyRef> = lockDepsBySourceSet[sourceSet.name] ?: emptyList()
            // Refs are keyed by id, then module, then the empty string, and a duplicate key keeps
            // the last ref; only the module branch below uses this map.
            val lockRefsById = lockRefs.associateBy { it.id ?: it.module ?: "" }

            for (declared in declaredList) {
                // External ids are matched by Maven coordinate; every other id is treated as a
                // module reference and looked up by its formatted key.
                val isMaven = LumePaths.isExternalDependency(declared.id)
                val expectedCompileFlag = LockCompileFlag.from(declared.compile, declared.exported)
                val expectedRuntimeFlag = LockRuntimeFlag.from(declared.runtime)

                if (isMaven) {
                    // A declared coordinate that cannot be parsed makes the lockfile stale instead
                    // of propagating the exception.
                    val parsed = try {
                        LumeDependencyResolver.parseCoordinate(declared.id)
                    } catch (e: Exception) {
                        return false
                    }
                    // The first pass prefers a ref with the same artifact, an acceptable version
                    // and both flags equal; the fallback takes any artifact match so the checks
                    // below reject it. A version is accepted when the declared one is empty,
                    // equals the version in the ref id, or equals the definition's
                    // requestedVersion, e.g. declared 1.2 matches a ref id ending in 1.3 whose
                    // requestedVersion is 1.2.
                    val matchingRef = lockRefs.firstOrNull { ref ->
                        matchesArtifact(ref, parsed) &&
                            ref.id?.let { refId ->
                                val depDef = lock.dependencies.find { it.id == refId }
                                val refVersion = runCatching { LumeDependencyResolver.parseCoordinate(refId).version }.getOrNull()
                                val versionMatches = parsed.version.isEmpty() || refVersion == parsed.version || depDef?.requestedVersion == parsed.version
                                versionMatches && ref.compileFlag == expectedCompileFlag && ref.runtimeFlag == expectedRuntimeFlag
                            } == true
                    } ?: lockRefs.firstOrNull { ref ->
                        matchesArtifact(ref, parsed)
                    }
                    if (matchingRef == null) return false
                    // Every matched ref must also have a dependency definition with the same id.
                    val depDef = lock.dependencies.find { it.id == matchingRef.id } ?: return false
                    // These checks repeat the version and flag rules for a ref taken by the
                    // fallback; a null requestedVersion skips the version comparison.
                    if (parsed.version.isNotEmpty() && depDef.requestedVersion != null && depDef.requestedVersion != parsed.version) return false
                    if (matchingRef.compileFlag != expectedCompileFlag || matchingRef.runtimeFlag != expectedRuntimeFlag) return false
                } else {
                    val moduleRef = LumePaths.extractModuleReference(declared.id) ?: return false
                    val expectedRefKey = LumePaths.formatModuleRefKey(declared.id, moduleRef)
                    // The lock must contain the exact key built from the declared id and its
                    // module reference.
                    val matchingRef = lockRefsById[expectedRefKey] ?: return false
                    if (matchingRef.compileFlag != expectedCompileFlag || matchingRef.runtimeFlag != expectedRuntimeFlag) return false
                }
            }
        }
        return true
    }

    /**
     * Extracts the dependencies from the raw module map and checks them against the lockfile.
     */
    fun isLockfileUpToDate(
        moduleDir: File,
        rawMap: Map<String, Any>,
        extractors: List<DependencyExtractor> = emptyList(),
        lockfileCache: MutableMap<File, ModuleLock> = mutableMapOf(),
        reporter: ProblemReporter? = null
    ): Boolean {
        val allDeps = YamlParser.extractAllDependencies(rawMap, extractors)
        return isLockfileUpToDate(moduleDir, allDeps, lockfileCache, reporter)
    }

    /**
     * Serializes the lock state, performs the safe move to avoid partial writes, and caches it.
     */
    fun writeAndVerifyLockfile(
        moduleDir: File,
        lockfile: File,
        moduleFile: File,
        sourceSets: Map<String, List<DependencyRef>>,
        dependencies: List<DependencyDef>,
        context: LockfileUpdater.LockfileUpdateContext,
        reporter: ProblemReporter,
        isRemoval: Boolean = false
    ): LockfileUpdater.UpdateResult {
        val moduleLock = ModuleLock(
            sourceSets = sourceSets,
            dependencies = dependencies.sortedBy { LumePaths.toDependencySortKey(it.id) }
        )
        val content = moduleLock.serialize()

        if (lockfile.exists()) {
            val oldContent = lockfile.readText()
            if (oldContent == content) {
                // Even an unchanged file gets a fresh modification time, and the parsed lock is
                // cached without rereading.
                lockfile.setLastModified(System.currentTimeMillis())
                context.lockfileCache[lockfile] = moduleLock
                return LockfileUpdater.UpdateResult.ALREADY_UP_TO_DATE
            }

            if (context.mode == LockfileUpdater.UpdateMode.VERIFY) {
                // VERIFY mode never modifies the lockfile; the proposed content goes to a temp
                // file in the default temp directory, and its path is put in the error message.
                val fallbackFile = File.createTempFile("${moduleDir.name}-resolved-", ".deps")
                fallbackFile.writeText(content)

                // Treat the change as a removal if any previously locked dependency is no longer present.
                val actualIsRemoval = isRemoval || runCatching {
                    val oldLock = YamlParser.parseLockfile(lockfile)
                    val oldIds = oldLock?.dependencies?.map { it.id }?.toSet() ?: emptySet()
                    val newIds = moduleLock.dependencies.map { it.id }.toSet()
                    oldIds.isNotEmpty() && !newIds.containsAll(oldIds)
                }.getOrDefault(false)

                val errorType = if (actualIsRemoval) "Dependencies have been removed." else "Resolved dependencies file is out of date."

                reporter.report(
                    id = "LockfileError",
                    severity = Severity.ERROR,
                    message = "$errorType New file suggested at ${fallbackFile.absolutePath}",
                    location = ProblemLocation(lockfile)
                )
                return LockfileUpdater.UpdateResult.ERROR
            }
        } else {
            if (context.mode == LockfileUpdater.UpdateMode.VERIFY) {
                reporter.report(
                    id = "LockfileError",
                    severity = Severity.ERROR,
                    message = "Resolved dependencies file missing for ${moduleDir.name}.",
                    location = ProblemLocation(moduleFile)
                )
                return LockfileUpdater.UpdateResult.ERROR
            }
            // Modes other than VERIFY and EXPLICIT get an informational note that a new file is
            // being generated.
            if (context.mode != LockfileUpdater.UpdateMode.EXPLICIT) {
                reporter.report(
                    id = "LockfileError",
                    severity = Severity.INFO,
                    message = "Resolved dependencies file missing for ${moduleDir.name}. Generating a new one. Please check this into version control.",
                    location = ProblemLocation(moduleFile)
                )
            }
        }

        // The content is first written beside the lockfile, then moved over it, so the lockfile is
        // not left half-written.
        val tempFile = File.createTempFile(lockfile.name, ".tmp", lockfile.parentFile)
        tempFile.writeText(content)

        try {
            // This blocks the calling thread until the move finishes, and any failure is rethrown
            // with the target path.
            runBlocking {
                LumeFileUtils.safeMove(tempFile, lockfile)
            }
        } catch (e: Exception) {
            throw RuntimeException("Failed to move lockfile to ${lockfile.absolutePath}", e)
        }

        lockfile.setLastModified(System.currentTimeMillis())
        context.lockfileCache[lockfile] = moduleLock

        return LockfileUpdater.UpdateResult.UPDATED
    }

    /**
     * Checks if the given DependencyRef matches the parsed coordinate's group, artifact ID (ignoring platform suffixes), and classifier.
     */
    private fun matchesArtifact(ref: DependencyRef, target: LumeDependencyResolver.ParsedCoordinate): Boolean {
        val refId = ref.id ?: return false
        // Only group, artifact id and classifier are compared, so a ref matches whatever its
        // version.
        val refCoordinate = MavenCoordinate.parse(refId)
        return refCoordinate.groupId == target.groupId &&
            LumePaths.matchesArtifactIdIgnoringPlatformSuffix(refCoordinate.artifactId, target.artifactId) &&
            refCoordinate.classifier == target.classifier
    }
}
