/*
 * Builds a shared resolution context from the nearest project descriptor and forwards lockfile
 * checks and updates to LockfileStateManager and LockfileUpdateProcessor. createResolutionContext
 * walks up from a module directory to find project.lightbuild.yaml, reads the tool, Kotlin and JVM
 * versions and the repositories, and creates one core resolver and version catalog. That context
 * is then passed to updateLockfile, which builds a processor for each module. The
 * isLockfileUpToDate overloads need no context. Each context carries its own synchronized lockfile
 * cache, shared by all holders of that context.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.RawDependency
import com.android.tools.lightbuild.internal.api.dsl.VersionCatalogConfig
import com.android.tools.lightbuild.internal.api.plugin.DependencyExtractor
import com.android.tools.lightbuild.internal.api.util.LumePaths

import java.io.File
import java.util.Collections
import java.util.HashMap

import kotlin.io.resolve

import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Resolves dependencies based on the project configuration (repositories, versions)
 * and updates module lockfiles.
 *
 * This object provides a public facade for the [LockfileStateManager] and [LockfileUpdateProcessor].
 */
object LockfileUpdater {

    /**
     * Loads the version catalog of the project root found at or above [dir].
     */
    private fun loadVersionCatalog(dir: File, reporter: ProblemReporter? = null): VersionCatalogConfig? {
       // The search checks dir first, then each parent, and stops at the first directory
       // containing project.lightbuild.yaml; for /p/app/lib with only /p/project.lightbuild.yaml
       // present, the root is /p, and with no descriptor anywhere it falls back to dir itself.
       val projectRoot = generateSequence(dir) { it.parentFile }.find { it.resolve("project.lightbuild.yaml").exists() } ?: dir
       // Without a caller reporter, problems go to a fresh DefaultProblemReporter.
       return YamlParser.parseVersionCatalog(LumePaths.versionCatalogFile(projectRoot), reporter ?: DefaultProblemReporter())
    }

    /**
     * Creates a reusable resolution context by parsing the project's configuration.
     */
    fun createResolutionContext(
        projectDir: File,
        reporter: ProblemReporter,
        cacheDir: File? = null,
        listenerFactory: ((String?) -> ResolutionListener?)? = null,
        mode: UpdateMode = UpdateMode.OVERWRITE
    ): LockfileUpdateContext {
        // This is the same upward search as in loadVersionCatalog, so passing the found root there
        // yields the same root again.
        val projectRoot = generateSequence(projectDir) { it.parentFile }.find { File(it, "project.lightbuild.yaml").exists() } ?: projectDir
        val projectFile = File(projectRoot, "project.lightbuild.yaml")
        val globalRepos = mutableListOf<MavenRepository>()
        var lightbuildVersion: String? = null
        var kotlinVersion: String? = null
        var jvmVersion: String? = null

        // With no descriptor, all three versions stay null and the repositories come only from the
        // defaults below.
        if (projectFile.exists()) {
            val (projConfig, _) = YamlParser.parseProject(projectFile, reporter)
            lightbuildVersion = projConfig.lume?.version
            kotlinVersion = projConfig.build?.kotlin?.version
            // A Java version takes precedence; jvmTarget is read only when that version is null.
            jvmVersion = projConfig.build?.java?.version ?: projConfig.build?.jvmTarget
            
            val rawRepos = projConfig.repositories
            // Configured repositories are added only when the map is non-empty.
            if (!rawRepos.isEmpty()) globalRepos.addAll(MavenRepository.parseEntries(rawRepos.entries, projectRoot))
        }
        // Defaults apply when there is no descriptor, no repositories entry, or parsing yields no
        // repositories, so the resolver never gets an empty list.
        if (globalRepos.isEmpty()) globalRepos.addAll(MavenRepository.defaultRepositories)

        // The resolver is created once per context, so all updates using this context share it and
        // its cache directory.
        val coreResolver = org.melrator.core.dependencies.DependencyResolver(LumeCache.getCacheDir(cacheDir), globalRepos)
        val versionCatalog = loadVersionCatalog(projectRoot, reporter)

        // projectDir is set to the found root, not the directory the caller passed, and
        // lockfileCache keeps its default, giving every context a new synchronized map.
        return LockfileUpdateContext(globalRepos, reporter, cacheDir, listenerFactory, coreResolver, mode, lightbuildVersion, kotlinVersion, jvmVersion, projectRoot, versionCatalog = versionCatalog)
    }

    enum class UpdateResult { UPDATED, ALREADY_UP_TO_DATE, ERROR }
    enum class UpdateMode { OVERWRITE, VERIFY, EXPLICIT }

    /**
     * lockfileCache allows null values and is synchronized so it can be shared between concurrent
     * users of one context.
     */
    data class LockfileUpdateContext(
        val globalRepos: List<MavenRepository>,
        val reporter: ProblemReporter,
        val cacheDir: File? = null,
        val listenerFactory: ((String?) -> ResolutionListener?)? = null,
        val coreResolver: org.melrator.core.dependencies.DependencyResolver? = null,
        val mode: UpdateMode = UpdateMode.OVERWRITE,
        val lightbuildVersion: String? = null,
        val kotlinVersion: String? = null,
        val jvmVersion: String? = null,
        val projectDir: File? = null,
        val lockfileCache: MutableMap<File, ModuleLock?> = Collections.synchronizedMap(HashMap()),
        val versionCatalog: VersionCatalogConfig? = null
    )

    /**
     * Checks whether the module lockfile matches the given dependencies per source set.
     */
    fun isLockfileUpToDate(
        moduleDir: File,
        allDeps: Map<SourceSet, List<RawDependency>>,
        lockfileCache: MutableMap<File, ModuleLock> = mutableMapOf(),
        reporter: ProblemReporter? = null
    ): Boolean = LockfileStateManager.isLockfileUpToDate(moduleDir, allDeps, lockfileCache, reporter)

    /**
     * Checks whether the module lockfile matches the dependencies extracted from a raw module map.
     */
    fun isLockfileUpToDate(
        moduleDir: File,
        rawMap: Map<String, Any>,
        extractors: List<DependencyExtractor> = emptyList(),
        lockfileCache: MutableMap<File, ModuleLock> = mutableMapOf(),
        reporter: ProblemReporter? = null
    ): Boolean = LockfileStateManager.isLockfileUpToDate(moduleDir, rawMap, extractors, lockfileCache, reporter)

    /**
     * Updates the lockfile of the module in [moduleDir] using the given resolution context.
     */
    fun updateLockfile(
        moduleDir: File,
        context: LockfileUpdateContext,
        hydrateListener: HydrateListener? = null,
        validateSchema: Boolean,
        extractors: List<DependencyExtractor> = emptyList()
    ): UpdateResult {
        // A new processor is built on every call, and its result is returned unchanged.
        val processor = LockfileUpdateProcessor(moduleDir, context, hydrateListener, validateSchema, extractors)
        return processor.process()
    }
}
