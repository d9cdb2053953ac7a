/*
 * Turns a Soong-derived project description into IntelliJ workspace-model modules, one per iml
 * entry, and adds each to the given mutable entity storage. For each module it builds an ordered
 * dependency list, then attaches content roots with their source roots and computed exclusions. It
 * then scans prebuilt directories for jars holding Java or Kotlin sources and attaches each jar as
 * a generated source root. Relative paths are resolved against the Android build top, and every
 * entity created here carries the one entity source passed to the constructor. Missing or
 * unreadable paths are mostly skipped rather than failing the build.
 */
package com.android.tools.asfp.soong.project

import com.android.tools.asfp.soong.ModuleType
import com.android.tools.asfp.soong.SoongContentRoot
import com.android.tools.asfp.soong.SoongDependency
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.SoongIml
import com.android.tools.asfp.soong.SoongSourceRoot
import com.intellij.java.workspace.entities.JavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
import com.intellij.platform.workspace.jps.entities.DependencyScope
import com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity
import com.intellij.platform.workspace.jps.entities.InheritedSdkDependency
import com.intellij.platform.workspace.jps.entities.LibraryDependency
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId
import com.intellij.platform.workspace.jps.entities.ModuleDependency
import com.intellij.platform.workspace.jps.entities.ModuleDependencyItem
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.jps.entities.ModuleSourceDependency
import com.intellij.platform.workspace.jps.entities.ModuleTypeId
import com.intellij.platform.workspace.jps.entities.SourceRootEntity
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import com.intellij.workspaceModel.ide.legacyBridge.impl.java.JavaSourceRootTypeUtils
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.jar.JarFile
import kotlin.collections.ArrayDeque
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Keeps no state of its own beyond these constructor arguments; all output goes into
 * entityStorage.
 */
class ModuleWorkspaceBuilder(
    private val ideaProject: SoongIdeaProject,
    private val entityStorage: MutableEntityStorage,
    private val entitySource: EntitySource,
    private val virtualFileUrlManager: VirtualFileUrlManager
) {
    /**
     * Base against which relative content, source, relevant, excluded and prebuilt paths are
     * resolved; Path.resolve returns an absolute argument unchanged.
     */
    private val androidBuildTop: Path = ideaProject.androidBuildTop

    /**
     * Modules are built one after another in the order of imls, each finished before the next
     * starts.
     */
    suspend fun buildModules() {
        for (moduleSpec in this.ideaProject.imls) {
            this.buildModule(moduleSpec)
        }
    }

    /**
     * Content roots and prebuilt jars are attached to the builder before addEntity, so the module
     * and all its child entities reach storage in a single call.
     */
    private suspend fun buildModule(moduleSpec: SoongIml) {
        val moduleEntity = ModuleEntity(
            name = moduleSpec.name,
            dependencies = buildDependencies(moduleSpec),
            entitySource = this.entitySource,
        ) {
            this.type = ModuleTypeId(moduleSpec.type)
        }

        addContentRoots(moduleEntity, moduleSpec.contentRoots)
        addPrebuiltSourceJars(moduleEntity, moduleSpec.prebuilts)

        entityStorage.addEntity(moduleEntity)
    }

    /**
     * Order of the result: own sources, module dependencies, kotlin-stdlib libraries, the
     * inherited SDK, then every other library, each group keeping its spec order. For example,
     * deps [lib guava, module core, lib kotlin-stdlib] give [sources, core, kotlin-stdlib, SDK,
     * guava], so stdlib comes before the SDK and the other libraries.
     */
    private fun buildDependencies(moduleSpec: SoongIml): List<ModuleDependencyItem> {
        val moduleDeps = moduleSpec.dependencies.filterIsInstance<SoongDependency.ModuleDependency>()
        val libraryDeps = moduleSpec.dependencies.filterIsInstance<SoongDependency.LibraryDependency>()

        val stdlibDeps = libraryDeps.filter { d -> d.libraryName == "kotlin-stdlib" }
        val otherLibraryDeps = libraryDeps.filterNot { d -> d.libraryName == "kotlin-stdlib" }

        val deps = mutableListOf<ModuleDependencyItem>()
        deps.add(ModuleSourceDependency) // The module's own sources
        deps.addAll(moduleDeps.map { toWorkspaceDependency(it) })

        deps.addAll(stdlibDeps.map { toWorkspaceDependency(it) })
        deps.add(InheritedSdkDependency) // Inherited project SDK

        deps.addAll(otherLibraryDeps.map { toWorkspaceDependency(it) })

        // For the module named "test", a dependency on module "source" is moved to index 0, ahead
        // even of its own sources; e.g. [sources, a, source, SDK] becomes [source, sources, a,
        // SDK]. If there is no such dependency, nothing changes.
        if (moduleSpec.name == "test") {
            val sourceDescIndex = deps.indexOfFirst { dep -> dep is ModuleDependency && dep.module == ModuleId("source") }
            if (sourceDescIndex != -1) {
                deps.add(0, deps.removeAt(sourceDescIndex))
            }
        }

        return deps
    }

    /**
     * Every module dependency is compile scope and never production-on-test; only the exported
     * flag comes from the spec.
     */
    private fun toWorkspaceDependency(moduleDep: SoongDependency.ModuleDependency) = ModuleDependency(
        module = ModuleId(moduleDep.moduleName),
        exported = moduleDep.isExported,
        scope = DependencyScope.COMPILE,
        productionOnTest = false,
    )

    /**
     * Libraries are referenced by name in the project-level library table, so a name with no
     * matching project library has nothing to resolve to here.
     */
    private fun toWorkspaceDependency(libraryDep: SoongDependency.LibraryDependency) = LibraryDependency(
        library = LibraryId(name = libraryDep.libraryName, tableId = LibraryTableId.ProjectLibraryTableId),
        exported = libraryDep.isExported,
        scope = DependencyScope.COMPILE,
    )

    private fun addContentRoots(
        moduleEntity: ModuleEntityBuilder,
        contentRoots: List<SoongContentRoot>,
    ) {
        for (content in contentRoots) {
            // An absolute content path is used as is; a relative one is taken under the build top.
            val contentPath = if (content.path.isAbsolute) {
                content.path
            } else {
                this.androidBuildTop.resolve(content.path)
            }

            // A content path that does not exist is dropped unless it is marked generated.
            if (!content.isGenerated && !Files.exists(contentPath)) continue

            // Source roots are keyed by their normalized path under the build top; if two resolve
            // to the same path, associateBy keeps the last. Missing non-generated roots are
            // dropped before exclusions are computed.
            val activeSourceRoots = content.sourceRoots
                .associateBy { root -> this.androidBuildTop.resolve(root.path).normalize() }
                .filter { (path, source) ->
                    // Skip source roots that don't exist, unless they are generated
                    source.isGenerated || Files.exists(path)
                }

            val sourceRootPaths = activeSourceRoots.keys

            val excludedDirs = calculateExcludedDirs(contentPath, content, sourceRootPaths)

            moduleEntity.contentRoots += ContentRootEntity(
                url = WorkspaceUtils.fromPath(this.virtualFileUrlManager, contentPath, content.isJar),
                excludedPatterns = emptyList(),
                entitySource = this.entitySource,
            ) {
                this.excludedUrls = excludedDirs.map { path ->
                    ExcludeUrlEntity(
                        url = WorkspaceUtils.fromPath(this@ModuleWorkspaceBuilder.virtualFileUrlManager, path, false),
                        entitySource = this.entitySource,
                    )
                }

                for ((sourcePath, source) in activeSourceRoots) {
                    this.sourceRoots += SourceRootEntity(
                        url = WorkspaceUtils.fromPath(this@ModuleWorkspaceBuilder.virtualFileUrlManager, sourcePath, source.isJar),
                        rootTypeId = if (source.type == ModuleType.TEST) {
                            JavaSourceRootTypeUtils.JAVA_TEST_ROOT_ENTITY_TYPE_ID
                        } else {
                            JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID
                        },
                        entitySource = this.entitySource,
                    ) {
                        this.javaSourceRoots += JavaSourceRootPropertiesEntity(
                            generated = source.isGenerated,
                            packagePrefix = source.packagePrefix ?: "",
                            entitySource = this.entitySource,
                        )
                    }
                }
            }
        }
    }

    /**
     * Breadth-first walk from the content root's immediate subdirectories. A directory is excluded
     * if it lies under an explicit exclude, or if no relevant directory is its ancestor,
     * descendant or itself. Otherwise the walk descends into it unless it is inside a relevant
     * directory with no exclude below it. Example: content /t/a, relevant /t/a/src, no excludes:
     * /t/a/out is excluded, while /t/a/src is kept and not descended.
     */
    private fun calculateExcludedDirs(
        contentPath: Path,
        content: SoongContentRoot,
        sourceRootPaths: Set<Path>,
    ): Set<Path> {
        // Generated content roots, or content roots that are themselves source roots, exclude nothing
        if (content.isGenerated || sourceRootPaths.contains(contentPath)) {
            return emptySet()
        }

        // Surviving source roots count as relevant, so they and their parents are never excluded
        // for irrelevance.
        val relevantDirs = sourceRootPaths.union(content.relevantDirs.map { p -> this.androidBuildTop.resolve(p).normalize() })
        val excludedDirs = content.excludedDirs.map { p -> this.androidBuildTop.resolve(p).normalize() }

        // BFS to find excluded directories without visiting the whole tree
        val pathsToCheck = ArrayDeque<Pair<Path, Int>>(
            try {
                // Children start at depth 1; if the content root cannot be listed, the walk starts
                // empty and nothing is excluded.
                contentPath.listDirectoryEntries().filter { p -> p.isDirectory() }.map { p -> p to 1 }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                emptyList()
            },
        )

        return buildSet {
            while (pathsToCheck.isNotEmpty()) {
                val (path, depth) = pathsToCheck.removeFirst()

                // A negative excludeDepth means no limit. Depths never decrease in the queue, so
                // the first entry deeper than the limit ends the whole walk; with excludeDepth 0
                // nothing is ever excluded.
                if (content.excludeDepth in 0..<depth) break

                val isExplicitlyExcluded = excludedDirs.any { ex -> path.startsWith(ex) }
                val isNotRelevant = relevantDirs.none { rel -> rel.startsWith(path) } &&
                        relevantDirs.none { rel -> path.startsWith(rel) }

                if (isExplicitlyExcluded || isNotRelevant) {
                    add(path)
                } else if (!(relevantDirs.any { rel -> path.startsWith(rel) } &&
                            !excludedDirs.any { ex -> ex.startsWith(path) })
                ) {
                    // A directory that cannot be listed is simply not descended; cancellation is
                    // still rethrown.
                    try {
                        val children = path.listDirectoryEntries().filter { p -> p.isDirectory() }
                        pathsToCheck.addAll(children.map { p -> p to depth + 1 })
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                    }
                }
            }
        }
    }

    /**
     * Each distinct prebuilt directory is scanned in its own coroutine, and the method returns
     * only after all scans finish.
     */
    private suspend fun addPrebuiltSourceJars(
        moduleEntity: ModuleEntityBuilder,
        prebuilts: List<Path>,
    ) {
        val prebuiltJars = coroutineScope {
            prebuilts.distinct()
                .map { path -> async {
                    try {
                        val prebuiltDir = this@ModuleWorkspaceBuilder.androidBuildTop.resolve(path)
                        if (prebuiltDir.isDirectory()) {
                            // Only jars directly inside the directory are checked, not
                            // subdirectories. A jar qualifies if any entry name ends in .java or
                            // .kt. An exception on any one jar makes the whole directory
                            // contribute nothing.
                            prebuiltDir.listDirectoryEntries("*.jar").filter { p ->
                                JarFile(p.toFile()).use { jar ->
                                    jar.entries().asSequence().any { e ->
                                        e.name.endsWith(".java") || e.name.endsWith(".kt")
                                    }
                                }
                            }
                        } else emptyList()
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        emptyList()
                    }
                } }
                .awaitAll()
                .flatten()
        }

        // awaitAll keeps the order of the distinct prebuilt list, so jars are added directory by
        // directory in spec order.
        for (jarPath in prebuiltJars) {
            val jarUrl = WorkspaceUtils.fromPath(this@ModuleWorkspaceBuilder.virtualFileUrlManager, jarPath, isJar = true)

            // Add the JAR as a content root holding a single generated Java source root.
            moduleEntity.contentRoots += ContentRootEntity(
                url = jarUrl,
                excludedPatterns = emptyList(),
                entitySource = this@ModuleWorkspaceBuilder.entitySource,
            ).apply {
                // The source root shares the jar's URL, so the entire jar is one generated source
                // root with an empty package prefix.
                this.sourceRoots += SourceRootEntity(
                    url = jarUrl,
                    rootTypeId = JavaSourceRootTypeUtils.JAVA_SOURCE_ROOT_ENTITY_TYPE_ID,
                    entitySource = this.entitySource
                ) {
                    this.javaSourceRoots += JavaSourceRootPropertiesEntity(
                        generated = true,
                        packagePrefix = "",
                        entitySource = this.entitySource,
                    )
                }
            }
        }
    }
}
