/*
 * Replaces the project's IDE modules with ones built from SoongIml specs, through the modifiable
 * models provider. setModules runs on the IO dispatcher in a fixed order. For each spec it
 * disposes any module with the same name and creates a fresh one with content, source, exclude and
 * prebuilt-jar roots. It then wires module and library dependencies, disposes every module not
 * recorded in activeModules, and makes each remaining module inherit the project SDK. Disposed
 * orphans are kept so deleteOrphanImls can delete their .iml files afterwards.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModifiableModuleModel
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.JdkOrderEntry
import com.intellij.openapi.roots.ModifiableRootModel
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.project.stateStore
import java.io.IOException
import java.nio.file.Path
import java.util.jar.JarFile
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import org.jetbrains.jps.model.java.JavaSourceRootType
import org.jetbrains.jps.model.java.JpsJavaExtensionService
import org.jetbrains.kotlin.backend.common.pop
import com.intellij.openapi.diagnostic.Logger

private val LOG
    get() = Logger.getInstance(ModuleEditor::class.java)

class ModuleEditor(
    project: Project,
    private val androidBuildTop: Path,
    private val modelsProvider: IdeModifiableModelsProvider,
) {

    private val moduleModel = modelsProvider.modifiableModuleModel
    private val projectRoot = project.stateStore.projectBasePath
    // Maps names to modules created by createModule. addDeps and removeOrphanModules consult it,
    // and removeModule drops the stale entry before a module is recreated.
    private val activeModules = HashMap<String, Module>()
    private val orphanModules = HashSet<Module>()

    /**
     * Updates Modules to given specification.
     */
    suspend fun setModules(modules: List<SoongIml>) {
        // With duplicate names, the second spec's removeModule would dispose the module just
        // created for the first.
        require(modules.size == modules.distinctBy { it.name }.size) {
            "Module names must be unique"
        }

        withContext(Dispatchers.IO) {
            for (module in modules) {
                // Disposing first means each spec yields a freshly built module rather than roots
                // added onto an existing one.
                removeModule(module.name)
                createModule(module)
            }
            // Dependencies are added only once every module exists, so a spec may depend on one
            // that appears later in the list.
            addDeps(modules)
            // Any module missing from activeModules, including those left from earlier syncs, is
            // disposed here.
            removeOrphanModules()
            // Runs last so it covers only the modules that survived orphan removal.
            setupInheritedSdk()
        }
    }

    private fun removeModule(moduleName: String) {
        val module = moduleModel.findModuleByName(moduleName) ?: return
        LOG.info("Removing existing module: $moduleName")
        moduleModel.disposeModule(module)
        activeModules.remove(module.name)
    }

    private suspend fun createModule(moduleSpec: SoongIml) {
        val moduleName = moduleSpec.name
        LOG.info("Creating new module: $moduleName")
        // The .iml file is placed directly in the project base path and named after the module.
        val module = moduleModel.newModule(projectRoot.resolve("$moduleName.iml"), moduleSpec.type)
        activeModules[module.name] = module

        val rootModel = modelsProvider.getModifiableRootModel(module)
        for (content in moduleSpec.contentRoots) {
            val contentPath =
                if (content.path.isAbsolute) content.path else androidBuildTop.resolve(content.path)
            // A non-generated root that does not exist on disk is skipped. Generated roots are
            // added even before any build has produced them.
            if (!content.isGenerated && VfsUtil.findFile(contentPath, true) == null) continue
            val contentUrl = pathToUrl(contentPath, content.isJar)
            val contentEntry = rootModel.addContentEntry(contentUrl)

            for (source in content.sourceRoots) {
                val sourcePath = androidBuildTop.resolve(source.path)
                if (!source.isGenerated && VfsUtil.findFile(sourcePath, true) == null) continue
                val url = pathToUrl(sourcePath, source.isJar)
                // TEST specs become test source roots and everything else becomes a plain source
                // root. A null packagePrefix becomes an empty prefix.
                contentEntry.addSourceFolder(
                    url,
                    if (source.type == ModuleType.TEST) JavaSourceRootType.TEST_SOURCE
                    else JavaSourceRootType.SOURCE,
                    JpsJavaExtensionService.getInstance()
                        .createSourceRootProperties(source.packagePrefix ?: "", source.isGenerated)
                )
            }

            // Normalizing removes segments such as ".." so the startsWith checks below compare
            // like paths.
            val excludedDirs = content.excludedDirs.map(androidBuildTop::resolve).map { it.normalize() }

            // These are the source folders actually added, so roots skipped above as missing do
            // not count.
            val sourceRoots = contentEntry.sourceFolderFiles.map { Path.of(it.path).normalize() }
            // If the content root is itself a source root, no child path would have a relevant
            // directory under it, so every child would be excluded. The exclusion pass is skipped
            // for that case and for generated roots.
            if (content.isGenerated || sourceRoots.contains(contentPath)) continue
            if (sourceRoots.isEmpty()) continue
            // Exclude as many folders as we can
            val relevantDirs = sourceRoots.union(content.relevantDirs.map {
                androidBuildTop.resolve(it).normalize()
            })
            // Entries are (directory, depth) pairs, starting with the immediate children of the
            // content root at depth 1. If that listing fails, it is logged and nothing gets
            // excluded.
            val pathsToCheck = try {
                ArrayDeque(contentPath.listDirectoryEntries().filter(Path::isDirectory).map { Pair(it, 1) })
            } catch (e: Exception) {
                LOG.warn("Failed to list directory entries for $contentPath", e)
                ArrayDeque<Pair<Path, Int>>()
            }
            val dirsToExclude = LinkedHashSet<Path>()
            while (pathsToCheck.isNotEmpty()) {
                val (path, depth) = pathsToCheck.pop()
                // A negative excludeDepth means there is no depth limit.
                if (content.excludeDepth >= 0 && content.excludeDepth < depth) break
                // Directories that lead to no relevant directory, or lie under an excluded one, are excluded
                if (relevantDirs.none { it.startsWith(path) } || excludedDirs.any { path.startsWith(it) }) {
                    // With content /a and source /a/src/java, /a/res leads to no relevant
                    // directory and is excluded. /a/src leads to /a/src/java, so it is kept and
                    // walked further.
                    dirsToExclude.add(path)
                    continue
                }
                // Children are queued only below excludeDepth, or always when it is negative. A
                // directory at exactly excludeDepth is kept but not expanded.
                if (depth < content.excludeDepth || content.excludeDepth < 0) {
                    // A relevant directory is not descended into, so nothing beneath it is ever
                    // excluded.
                    if (relevantDirs.any { it == path }) continue
                    try {
                        pathsToCheck.addAll(path.listDirectoryEntries().filter(Path::isDirectory)
                            .map { Pair(it, depth + 1) })
                    } catch (e: Exception) {
                        // A directory that cannot be listed stays included, and its subtree is not
                        // examined.
                        LOG.warn("Failed to list directory entries for $path", e)
                    }
                }
            }

            for (excludePath in dirsToExclude) {
                // LinkedHashSet keeps discovery order. Directories the VFS cannot find are
                // skipped.
                val virtualFile = VfsUtil.findFile(excludePath, true) ?: continue
                contentEntry.addExcludeFolder(virtualFile)
            }
        }

        // Prebuilt jar files that contain sources are added as source roots.
        val prebuiltJars = withContext(Dispatchers.IO) {
            // Each prebuilt directory, and each jar inside it, is scanned in its own coroutine. A
            // jar qualifies if any entry ends in .java or .kt. Unreadable jars or directories
            // contribute nothing instead of failing module creation.
            moduleSpec.prebuilts.map { prebuilt ->
                async {
                    try {
                        val prebuiltDir = androidBuildTop.resolve(prebuilt)
                        if (!prebuiltDir.isDirectory()) emptyList<Path>()
                        else prebuiltDir
                            .listDirectoryEntries("*.jar")
                            .map { dir ->
                                async {
                                    try {
                                        JarFile(dir.toFile()).use { jarFile ->
                                            val hasSources = jarFile.entries().asSequence().any {
                                                val name = it.name
                                                name.endsWith(".java") || name.endsWith(".kt")
                                            }
                                            if (hasSources) dir else null
                                        }
                                    } catch (e: Exception) {
                                        null
                                    }
                                }
                            }
                            .awaitAll().filterNotNull()
                    } catch (e: Exception) {
                        emptyList<Path>()
                    }
                }
            }.awaitAll().flatten()
        }
        // Duplicates are dropped so the same jar is not added twice. Each jar gets its own content
        // entry, with the jar root marked as a generated source root with an empty package prefix.
        for (prebuiltDependency in prebuiltJars.distinct()) {
            if (VfsUtil.findFile(prebuiltDependency, true) == null) continue
            val contentEntry = rootModel.addContentEntry(pathToUrl(prebuiltDependency, true))
            contentEntry.addSourceFolder(
                contentEntry.url,
                JavaSourceRootType.SOURCE,
                JpsJavaExtensionService.getInstance().createSourceRootProperties("", true)
            )
        }
    }

    private fun addDeps(moduleSpecs: List<SoongIml>) {
        for (spec in moduleSpecs) {
            // Only modules in activeModules can take part, so a dependency on any other project
            // module is logged and skipped.
            val module = activeModules[spec.name]
            if (module == null) {
                LOG.warn("Module does not exist in project: ${spec.name}")
                continue
            }
            val rootModel = modelsProvider.getModifiableRootModel(module)
            for (dep in spec.dependencies) {
                when (dep) {
                    is SoongDependency.ModuleDependency -> {
                        val depModule = activeModules[dep.moduleName]
                        if (depModule == null) {
                            LOG.warn("Dependency module does not exist in project: ${dep.moduleName}")
                            continue
                        }
                        rootModel.addModuleOrderEntry(depModule).isExported = dep.isExported
                    }

                    is SoongDependency.LibraryDependency -> {
                        // A library is looked up by name on the models provider. If it is missing,
                        // this is logged and only that entry is skipped.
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
    }

    /**
     * Removes orphan modules.
     */
    private fun removeOrphanModules() {
        for (module in moduleModel.modules) {
            // Membership is checked by module name alone.
            if (!activeModules.containsKey(module.name)) {
                LOG.info("Removing orphan module: ${module.name}")
                moduleModel.disposeModule(module)
                // The module is kept so deleteOrphanImls can delete its file afterwards.
                orphanModules.add(module)
            }
        }
    }

    /**
     * Deletes IML files of orphan modules.
     */
    fun deleteOrphanImls() {
        for (module in orphanModules) {
            // A module without a file is logged and skipped.
            val iml = module.moduleFile
            if (iml == null) {
                LOG.warn("Cannot find iml file for module: ${module.name}")
                continue
            }
            try {
                iml.delete(this)
            } catch (e: IOException) {
                LOG.warn("Failed to delete orphan iml file: ${iml.path}", e)
            }
        }
    }

    private fun setupInheritedSdk() {
        for (module in moduleModel.modules) {
            val rootModel = modelsProvider.getModifiableRootModel(module)
            rootModel.inheritSdk()
            val jdkOrderEntry = rootModel.orderEntries.find { it is JdkOrderEntry }
            if (jdkOrderEntry != null) {
                // Removing and re-adding the JDK entry moves it to the end of the order entries,
                // after the module and library entries added by addDeps.
                rootModel.removeOrderEntry(jdkOrderEntry)
                rootModel.addOrderEntry(jdkOrderEntry)
            }
        }
    }

    companion object {
        fun pathToUrl(path: Path, isJar: Boolean): String {
            return if (isJar) "jar://$path!/" else "file://$path"
        }
    }
}
