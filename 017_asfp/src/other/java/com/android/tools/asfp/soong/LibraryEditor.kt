/*
 * Rebuilds the project's library table from a list of SoongLibrary descriptions, working only
 * through the IDE's modifiable models provider. setProjectLibraries takes each named library and
 * either reuses it after clearing its class and source roots or creates it. It then adds one root
 * per SoongLibrary root, resolved against androidBuildTop, and finally removes every library whose
 * name is not in the list. Removed libraries are remembered so that a later deleteOrphanXmls call
 * can delete their XML files under .idea/libraries. Nothing here commits the modified models.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.project.stateStore
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG
    get() = Logger.getInstance(LibraryEditor::class.java)

/**
 * Functional interface for editing Library in IntelliJ IDE.
 */
class LibraryEditor(
    project: Project,
    private val androidBuildTop: Path,
    private val modelsProvider: IdeModifiableModelsProvider
) {
    // Lookups, creations and removals all go through this one modifiable model, so a library
    // created earlier in the same pass is visible to later steps.
    private val libraryTableModel: LibraryTable.ModifiableModel =
        modelsProvider.modifiableProjectLibrariesModel
    private val projectRoot = project.stateStore.projectBasePath
    // Filled by removeOrphanLibraries and read by deleteOrphanXmls, so the XML cleanup only sees
    // libraries removed by an earlier setProjectLibraries on this same instance.
    private val orphanLibraries = HashSet<Library>()

    suspend fun setProjectLibraries(libraries: List<SoongLibrary>) {
        withContext(Dispatchers.IO) {
            for (lib in libraries) {
                val library = blankLibrary(lib.name)
                configureLibraryRoots(library, lib)
            }

            // This runs after the loop, so any library named in the list survives even if it
            // existed before this sync.
            removeOrphanLibraries(libraries.map { it.name }.toSet())
        }
    }

    // Keeps an existing Library object instead of removing and recreating it. Only its CLASSES and
    // SOURCES roots are cleared before configureLibraryRoots adds fresh ones, and roots of any
    // other type are left as they were.
    private fun blankLibrary(name: String): Library {
        val library = libraryTableModel.getLibraryByName(name)
        if (library != null) {
            val modifiableModel = modelsProvider.getModifiableLibraryModel(library)
            for (classUrl in modifiableModel.getUrls(OrderRootType.CLASSES)) {
                modifiableModel.removeRoot(classUrl, OrderRootType.CLASSES)
            }
            for (sourceUrl in modifiableModel.getUrls(OrderRootType.SOURCES)) {
                modifiableModel.removeRoot(sourceUrl, OrderRootType.SOURCES)
            }
            return library
        }
        return libraryTableModel.createLibrary(name)
    }

    private fun configureLibraryRoots(
        library: Library,
        lib: SoongLibrary
    ) {
        val modifiableModel = modelsProvider.getModifiableLibraryModel(library)
        for (root in lib.roots) {
            val path = androidBuildTop.resolve(root.path)
            modifiableModel.addRoot(
                ModuleEditor.pathToUrl(path, true),
                root.orderRootType
            )
        }
    }

    private fun removeOrphanLibraries(activeLibraries: Set<String>) {
        // filter copies the matching libraries into a list first, so removeLibrary does not change
        // the collection being walked.
        libraryTableModel.libraries.filter {
            it.name !in activeLibraries
        }.forEach {
            libraryTableModel.removeLibrary(it)
            orphanLibraries.add(it)
        }
    }

    fun deleteOrphanXmls() {
        for (lib in orphanLibraries) {
            val xmlDir = projectRoot.resolve(".idea").resolve("libraries")
            // Dots and hyphens become underscores, so library androidx.core-ktx maps to
            // androidx_core_ktx.xml. A null name concatenates as the text null.
            val xmlFileName = lib.name?.replace(Regex("[.-]"), "_") +".xml"
            val xmlFilePath = xmlDir.resolve(xmlFileName)
            // The refresh flag lets a file that is not yet cached in the VFS still be found. A
            // missing file is only logged.
            val xmlFile = VfsUtil.findFile(xmlFilePath, true)
            if (xmlFile != null) {
                try {
                    xmlFile.delete(this)
                } catch (e: IOException) {
                    LOG.warn("Failed to delete orphan library xml file: $xmlFilePath", e)
                }
            } else {
                LOG.warn("Library xml file not found: $xmlFilePath")
            }
        }
    }
}
