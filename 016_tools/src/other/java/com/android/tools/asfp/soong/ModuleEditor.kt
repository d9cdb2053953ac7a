/*
 * Rebuilds the IntelliJ module structure from a list of SoongIml specs, with every edit going
 * through the IdeModifiableModelsProvider. setModules runs seven phases in a fixed order on the IO
 * dispatcher. It disposes same-named modules and creates each module with its content roots,
 * source folders, computed excludes and prebuilt jars. Only once every module exists does it wire
 * dependencies, dispose unlisted modules, make every module inherit the SDK, reorder order entries
 * and mirror source roots reached through symlinks. activeModules is the name-to-module map the
 * later phases read, and orphanModules holds the disposed leftovers whose .iml files
 * deleteOrphanImls deletes in a separate call.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.JdkOrderEntry
import com.intellij.openapi.roots.LibraryOrderEntry
import com.intellij.openapi.roots.ModuleOrderEntry
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.project.stateStore
import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.pathString
import kotlin.io.path.relativeTo
import kotlin.io.path.relativeToOrSelf
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.jps.model.java.JpsJavaExtensionService

private val LOG = Logger.getInstance(ModuleEditor::class.java)

/** Edit project structure according to module metadata. */
internal class ModuleEditor(project: Project, private val androidBuildTop: Path, private val modelsProvider: IdeModifiableModelsProvider, private val boundedIoDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(16)) {

    companion object {
        fun pathToUrl(path: Path, isJar: Boolean): String {
            return if (isJar) "jar://$path!/" else "file://$path"
        }
    }

    // Fetched once, so every phase works on the same modifiable model and sees the modules
    // disposed or created earlier in the same run.
    private val moduleModel = modelsProvider.getModifiableModuleModel()

    // New .iml files are created directly under this directory, named after the module.
    private val projectRoot: Path = project.stateStore.projectBasePath

    /** Maps module name to the IntelliJ module. */
    private val activeModules: HashMap<String, Module> = hashMapOf()
    /** Orphan modules to be removed. */
    private val orphanModules: HashSet<Module> = hashSetOf()

    suspend fun setModules(modules: List<SoongIml>) {
        // activeModules and the lookups in addDeps are keyed by name, so two specs with one name
        // would collide.
        require(modules.size == modules.distinctBy { it.name }.size) { "Module names must be unique" }

        withContext(Dispatchers.IO) {
            // Phase 1: Remove all existing modules.
            for (module in modules) {
                // Clears any existing module with a listed name so that newModule in phase 2
                // starts fresh. Modules that are not listed are left alone until phase 4.
                removeModule(module.name)
            }

            // Phase 2: Create all new modules.
            for (module in modules) {
                // Only content is set here. Module dependencies must wait until every module
                // exists, so they are added in a separate pass.
                createModule(module)
            }

            // Phase 3: Add dependencies to all modules after all modules are created.
            addDeps(modules)

            // Phase 4: Remove modules that are not in the modules list.
            removeOrphanModules()

            // Phase 5: Set up inherited SDKs.
            setupInheritedSdk()

            // Phase 6: Set up dependency orders.
            rearrangeDependencies()

            // Phase 7: Mirror symlinked source roots.
            resolveSymlinks()
        }
    }

    // Does nothing when no module has this name. The map entry is dropped so a stale Module is
    // never reused.
    private fun removeModule(moduleName: String) {
        val existingModule = moduleModel.findModuleByName(moduleName) ?: return
        LOG.info("Removing existing module: $moduleName")
        moduleModel.disposeModule(existingModule)
        activeModules.remove(existingModule.name)
    }

    // Creates the module, adds its content roots with their source folders and computed exclude
    // folders, then adds one content entry per existing prebuilt jar.
    private suspend fun createModule(moduleSpec: SoongIml) {
        val moduleName = moduleSpec.name
        LOG.info("Creating new module: $moduleName")
        val module = moduleModel.newModule(projectRoot.resolve("$moduleName.iml"), moduleSpec.type)
        activeModules[module.name] = module

        val rootModel = modelsProvider.getModifiableRootModel(module)

        for (content in moduleSpec.contentRoots) {
            // Content paths may be absolute or relative to androidBuildTop. Source paths below are
            // always resolved, and resolving an absolute path returns that path unchanged.
            val contentPath = if (content.path.isAbsolute) {
                content.path
            } else {
                androidBuildTop.resolve(content.path)
            }

            // Missing non-generated roots are skipped, while generated roots are kept even if they
            // are not built yet. findFile is called with refresh enabled, so the VFS is updated
            // before the check.
            if (!content.isGenerated && VfsUtil.findFile(contentPath, true) == null) {
                // Skip content roots that do not exist, unless they are generated.
                continue
            }

            val contentEntry = rootModel.addContentEntry(pathToUrl(contentPath, content.isJar))
            for (source in content.sourceRoots) {
                val sourcePath = androidBuildTop.resolve(source.path)
                if (!source.isGenerated && VfsUtil.findFile(sourcePath, true) == null) {
                    continue
                }

                val prop = JpsJavaExtensionService.getInstance()
                    .createSourceRootProperties(source.packagePrefix ?: "", source.isGenerated)
                val sourceType = if (source.type == ModuleType.TEST) {
                    JavaSourceRootType.TEST_SOURCE
                } else {
                    JavaSourceRootType.SOURCE
                }
                contentEntry.addSourceFolder(pathToUrl(sourcePath, source.isJar), sourceType, prop)
            }

            // Reads back the source folders just added, as normalized paths, so the exclude search
            // can compare them with directory paths.
            val sourceRoots = contentEntry.sourceFolders.map { Path.of(VfsUtil.urlToPath(it.url)).normalize() }

            // A directory counts as relevant if it is a source root or is listed in the spec's
            // relevantDirs.
            val relevantDirs = sourceRoots.union(content.relevantDirs.map { androidBuildTop.resolve(it).normalize() })
            val excludedDirs = content.excludedDirs.map { androidBuildTop.resolve(it).normalize() }

            // The exclude search runs only when the content root is not itself a source root and
            // is not generated.
            if (!content.isGenerated && contentPath !in sourceRoots) {
                // Breadth-first search for directories to exclude from the content root.
                val pathsToCheck: ArrayDeque<Pair<Path, Int>> = try {
                    // Seeds the breadth-first queue with the root's immediate subdirectories at
                    // depth 1. If listing fails, the queue is empty and nothing is excluded.
                    ArrayDeque(contentPath.listDirectoryEntries().filter { it.isDirectory() }.map { it to 1 })
                } catch (e: Exception) {
                    LOG.warn("Failed to list directory entries for $contentPath", e)
                    ArrayDeque()
                }

                val dirsToExclude = mutableSetOf<Path>()

                while (pathsToCheck.isNotEmpty()) {
                    val (path, depth) = pathsToCheck.removeFirst()
                    // A negative excludeDepth means no limit. Otherwise the search stops at the
                    // first path deeper than excludeDepth, and because breadth-first depths never
                    // decrease, every remaining path is deeper too. For example, with excludeDepth
                    // 2 the first depth-3 path ends the loop, and with 0 nothing is ever excluded.
                    if (content.excludeDepth in 0..<depth) {
                        break
                    }
                    // startsWith compares whole path components, so /top/ab is not treated as
                    // inside /top/a.
                    val isExplicitlyExcluded = excludedDirs.any { path.startsWith(it) }
                    // A path is not relevant if it neither contains a relevant dir nor lies inside one.
                    val isNotRelevant = relevantDirs.none { it.startsWith(path) } && relevantDirs.none { path.startsWith(it) }
                    // An excluded directory is not searched further, because its whole subtree is
                    // excluded. For example, with relevant dir /top/a/b, /top/c is excluded while
                    // /top/a is kept and searched.
                    if (isExplicitlyExcluded || isNotRelevant) {
                        dirsToExclude.add(path)
                        continue
                    }
                    if (relevantDirs.any { path.startsWith(it) } && excludedDirs.all { !it.startsWith(path) }) {
                        // Inside a relevant dir with no excluded dir below it: keep it as a whole.
                        continue
                    }
                    try {
                        // Descends when the path is an ancestor of a relevant dir, or is inside
                        // one with an excluded dir below it. Children are queued at depth + 1.
                        pathsToCheck.addAll(path.listDirectoryEntries().filter { it.isDirectory() }.map { it to depth + 1 })
                    } catch (e: Exception) {
                        LOG.warn("Failed to list directory entries for $path", e)
                    }
                }

                dirsToExclude.forEach {
                    // addExcludeFolder takes a VirtualFile, so directories the VFS cannot find are
                    // silently skipped.
                    contentEntry.addExcludeFolder(VfsUtil.findFile(it, true) ?: return@forEach)
                }
            }
        }

        // Add prebuilt JARs.
        val prebuiltJars = coroutineScope {
            // Resolves the jar paths in parallel on the bounded dispatcher. awaitAll returns the
            // results in the input order.
            moduleSpec.prebuiltJars.map { jar ->
                async(boundedIoDispatcher) { androidBuildTop.resolve(jar) }
            }.awaitAll()
        }

        // Duplicate jars are added once, and jars missing from disk are skipped.
        prebuiltJars.distinct().forEach {
            if (VfsUtil.findFile(it, true) == null) {
                return@forEach
            }
            val contentEntry = rootModel.addContentEntry(pathToUrl(it, true))
            val prop = JpsJavaExtensionService.getInstance()
                .createSourceRootProperties("", true)
            // The whole jar becomes a source folder at its own content root, flagged as generated
            // and with an empty package prefix.
            contentEntry.addSourceFolder(contentEntry.url, JavaSourceRootType.SOURCE, prop)
        }
    }

    // Dependencies are looked up only in activeModules, that is, among modules created in this
    // run. Unknown modules or project libraries are logged and skipped, and the export flag is
    // copied from the spec.
    private fun addDeps(moduleSpecs: List<SoongIml>) {
        for (moduleSpec in moduleSpecs) {
            val module = activeModules[moduleSpec.name]
            if (module == null) {
                LOG.warn("Module does not exist in project: ${moduleSpec.name}")
                continue
            }
            val rootModel = modelsProvider.getModifiableRootModel(module)

            for (dep in moduleSpec.dependencies) {
                if (dep is SoongDependency.ModuleDependency) {
                    val depModule = activeModules[dep.moduleName]
                    if (depModule == null) {
                        LOG.warn("Dependency module does not exist in project: ${dep.moduleName}")
                        continue
                    }
                    rootModel.addModuleOrderEntry(depModule).isExported = dep.isExported
                } else if (dep is SoongDependency.LibraryDependency) {
                    val library = modelsProvider.getLibraryByName(dep.libraryName)
                    if (library == null) {
                        LOG.warn("Cannot find project library: ${dep.libraryName}")
                        continue
                    }
                    rootModel.addLibraryEntry(library).isExported = dep.isExported
                }
            }
        }
    }

    // Runs after phase 2, so activeModules holds exactly the modules created in this run. Every
    // other module in the model is disposed and remembered.
    private fun removeOrphanModules() {
        for (module in moduleModel.modules) {
            if (module.name !in activeModules) {
                LOG.info("Removing orphan module: ${module.name}")
                moduleModel.disposeModule(module)
                // Keep a copy of the module to be removed, in case we still need to delete the iml file.
                orphanModules.add(module)
            }
        }
    }

    // orphanModules is filled only by removeOrphanModules and is never cleared, so a repeated call
    // tries the same modules again. A module with no .iml file is logged and skipped, and an
    // IOException on delete is logged without stopping the loop.
    fun deleteOrphanImls() {
        for (module in orphanModules) {
            val imlFile = module.moduleFile
            if (imlFile == null) {
                LOG.warn("Cannot find iml file for module: ${module.name}")
                continue
            }
            try {
                imlFile.delete(this)
            } catch (e: IOException) {
                LOG.warn("Failed to delete orphan iml file: ${imlFile.path}", e)
            }
        }
    }

    // Applies to every module left in the model, not just the ones created in this run.
    private fun setupInheritedSdk() {
        for (module in moduleModel.modules) {
            val rootModel = modelsProvider.getModifiableRootModel(module)
            rootModel.inheritSdk()
        }
    }

    // First moves the JDK entry to the end, then moves every library except kotlin-stdlib after
    // it. For example, [own sources, jdk, libA, modB, kotlin-stdlib, libC] becomes [own sources,
    // modB, kotlin-stdlib, jdk, libA, libC].
    private fun rearrangeDependencies() {
        for (module in moduleModel.modules) {
            val rootModel = modelsProvider.getModifiableRootModel(module)

            val jdkEntry = rootModel.orderEntries.find { it is JdkOrderEntry }
            if (jdkEntry != null) {
                rootModel.removeOrderEntry(jdkEntry)
                rootModel.addOrderEntry(jdkEntry)
            }

            // Move the library entries after the module dependencies, except for kotlin-stdlib.
            val libraryEntries = rootModel.orderEntries.filterIsInstance<LibraryOrderEntry>().filterNot { it.libraryName == "kotlin-stdlib" }
            for (entry in libraryEntries) {
                rootModel.removeOrderEntry(entry)
                rootModel.addOrderEntry(entry)
            }

            // In the module named "test", the dependency on the module named "source" is moved to
            // the very front of the order.
            if (module.name == "test") {
                // Move the source module dependency to the top of the dependency list.
                val prodEntry = rootModel.orderEntries.find { it is ModuleOrderEntry && it.moduleName == "source" }
                if (prodEntry != null) {
                    val newOrder = mutableListOf(prodEntry)
                    newOrder.addAll(rootModel.orderEntries.filter { it != prodEntry })
                    rootModel.rearrangeOrderEntries(newOrder.toTypedArray())
                }
            }
        }
    }

    // A source root as used for symlink mirroring, with its path stored relative to
    // androidBuildTop.
    private data class SourceRootData(val path: Path, val packagePrefix: String, val isTestSource: Boolean, val isJar: Boolean)

    // Runs only when both "source" and "test" modules exist. For each content root of "source", it
    // finds symlinks and gives the source roots under each symlink's target a mirrored copy under
    // the symlink itself.
    private suspend fun resolveSymlinks() {
        coroutineScope {
            val sourceModule = activeModules["source"] ?: return@coroutineScope
            val testModule = activeModules["test"] ?: return@coroutineScope

            val sourceRModel = modelsProvider.getModifiableRootModel(sourceModule)
            val testRModel = modelsProvider.getModifiableRootModel(testModule)

            // Collects the source folders of both modules, keyed by path relative to
            // androidBuildTop. If two folders share a path, associateBy keeps the last one.
            val existingSourceRoots = listOf(sourceRModel, testRModel).asSequence()
                .flatMap { it.contentEntries.asSequence() }
                .flatMap { it.sourceFolders.asSequence() }
                .map {
                    val fullPath = Path.of(VfsUtil.urlToPath(it.url)).normalize()
                    if (!fullPath.startsWith(androidBuildTop)) {
                        // Ignore source roots outside the Android build top.
                        return@map null
                    }

                    SourceRootData(fullPath.relativeTo(androidBuildTop), it.packagePrefix, it.isTestSource, it.url.startsWith("jar://"))
                }
                .filterNotNull()
                .associateBy { it.path }

            // Each content root is scanned in its own coroutine, and the model is not touched
            // inside these coroutines.
            val mirroredSourceRootsInSymlinks = sourceRModel.contentEntries.map { contentEntry ->
                async {
                    val path = try {
                        Path.of(VfsUtil.urlToPath(contentEntry.url))
                    } catch (e: InvalidPathException) {
                        LOG.warn("Failed to parse module content root path: ${contentEntry.url}", e)
                        return@async null
                    }

                    // Skip empty path
                    if (path.pathString.isEmpty()) {
                        return@async null
                    }

                    try {
                        // Existing source roots are passed in as excluded paths, so the scan does
                        // not walk into them. Symlinks are grouped by target, so several links to
                        // one directory share one entry.
                        val symlinkMap = scanDirForSymlinks(androidBuildTop, path.normalize(), existingSourceRoots.keys)
                            .groupBy({ it.first }, { it.second })
                        // NoSuchFileException comes from listing a directory that does not exist.
                        contentEntry to computeMirroredSourceRoots(existingSourceRoots, symlinkMap)
                    } catch (e: NoSuchFileException) {
                        // The content root may be a generated root that does not exist yet.
                        null
                    }
                }
            }.awaitAll().filterNotNull()

            // Model edits happen here, one after another, only after every scan has finished.
            // Mirrored test roots get their own content entry in "test", while other roots join
            // the scanned content entry of "source", and none are flagged as generated.
            for ((contentEntry, newDirs) in mirroredSourceRootsInSymlinks) {
                for (source in newDirs) {
                    val sourcePath = androidBuildTop.resolve(source.path)
                    val sourceUrl = pathToUrl(sourcePath, source.isJar)
                    if (source.isTestSource) {
                        val testContentEntry = testRModel.addContentEntry(sourceUrl)
                        testContentEntry.addSourceFolder(sourceUrl, JavaSourceRootType.TEST_SOURCE, JpsJavaExtensionService.getInstance().createSourceRootProperties(source.packagePrefix, false))
                    } else {
                        contentEntry.addSourceFolder(sourceUrl, JavaSourceRootType.SOURCE, JpsJavaExtensionService.getInstance().createSourceRootProperties(source.packagePrefix, false))
                    }
                }
            }
        }
    }

    /** Returns pairs of (symlink target, symlink), both relative to [androidBuildTop]. */
    private suspend fun scanDirForSymlinks(androidBuildTop: Path, dir: Path, excludedPaths: Set<Path>): List<Pair<Path, Path>> = withContext(boundedIoDispatcher) {
        // Walks breadth-first from dir without following symlinks. Each link is recorded with its
        // fully resolved target, directories are expanded, and plain files are ignored.
        // relativeToOrSelf falls back to the path itself when no relative form exists.
        val symlinks = mutableListOf<Pair<Path, Path>>()
        val pathsToCheck = ArrayDeque(listOf(dir))

        while (pathsToCheck.isNotEmpty()) {
            val path = pathsToCheck.removeFirst()
            val relativePath = path.relativeToOrSelf(androidBuildTop)

            // excludedPaths are relative, so the comparison uses the relative path. If dir itself
            // is excluded, the result is empty.
            if (relativePath in excludedPaths) {
                // Existing source roots are already part of the project.
                continue
            }

            if (Files.isSymbolicLink(path)) {
                val target = try {
                    // toRealPath resolves the whole link chain. A dangling link throws and is
                    // skipped.
                    path.toRealPath()
                } catch (e: IOException) {
                    // If the symlink is referring to a non-existing file, we should ignore it.
                    continue
                }
                symlinks.add(target.relativeToOrSelf(androidBuildTop) to relativePath)
                continue
            }

            if (Files.isDirectory(path)) {
                pathsToCheck.addAll(path.listDirectoryEntries())
            }
        }

        symlinks
    }

    // For each target, every existing root under that target is re-rooted under each link pointing
    // to it. For example, with target frameworks/lib, link pkg/lib and root frameworks/lib/src,
    // the result is pkg/lib/src, which is kept unless it is already a root. The work is pure path
    // arithmetic, so it runs on Dispatchers.Default.
    private suspend fun computeMirroredSourceRoots(existingSourceRoots: Map<Path, SourceRootData>, symlinkMap: Map<Path, List<Path>>): List<SourceRootData> =
        withContext(Dispatchers.Default) {
            val newDirsInSymlink = mutableListOf<SourceRootData>()

            for ((target, symlinks) in symlinkMap) {
                // Mirror every source root below the symlink target into each symlink.
                val mirroredSourceRoots = existingSourceRoots.values.filter { it.path.startsWith(target) }.flatMap { root ->
                    val relativeRoot = root.path.relativeTo(target)
                    // The package prefix, test flag and jar flag are copied from the original
                    // root. When the target is itself a root, relativeRoot is empty and the link
                    // path is used as is.
                    symlinks.map { SourceRootData(it.resolve(relativeRoot), root.packagePrefix, root.isTestSource, root.isJar) }
                }.filter { it.path !in existingSourceRoots }

                newDirsInSymlink.addAll(mirroredSourceRoots)
            }

            newDirsInSymlink
        }
}
