/*
 * Synchronizes the project library table with a list of Soong libraries. Each listed name reuses
 * an existing library with its class and source roots cleared, or gets a new one, and then
 * receives roots resolved against the build top. Libraries missing from the list are removed and
 * remembered. All edits go through the shared modifiable models provider. deleteOrphanXmls acts
 * only on libraries recorded by earlier setProjectLibraries calls.
 */
package com.android.tools.asfp.soong

import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.project.stateStore
import java.io.IOException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibraryEditor(
  project: Project,
  private val androidBuildTop: Path,
  private val modelsProvider: IdeModifiableModelsProvider,
) {
  private val libraryTableModel = modelsProvider.modifiableProjectLibrariesModel
  private val projectRoot = project.stateStore.projectBasePath
  /**
   * Holds the libraries removed as orphans; it grows across calls and is never cleared in this
   * class.
   */
  private val orphanLibraries = hashSetOf<Library>()

  suspend fun setProjectLibraries(libraries: List<SoongLibrary>) =
    withContext(Dispatchers.IO) {
      for (lib in libraries) {
        val library = blankLibrary(lib.name)
        configureLibraryRoots(library, lib)
      }
      // Any library whose name is not in this set counts as an orphan, including libraries the
      // project had before this sync.
      val activeLibraries = libraries.map { it.name }.toSet()
      removeOrphanLibraries(activeLibraries)
    }

  private fun blankLibrary(name: String): Library {
    // reuse an existing library with its roots cleared, or create a new one
    var library = libraryTableModel.getLibraryByName(name)
    if (library != null) {
      val model = modelsProvider.getModifiableLibraryModel(library)
      // The URLs are copied with toList before removal, so the loop does not walk the roots it is
      // removing.
      for (root in model.getUrls(OrderRootType.CLASSES).toList()) {
        model.removeRoot(root, OrderRootType.CLASSES)
      }
      for (root in model.getUrls(OrderRootType.SOURCES).toList()) {
        model.removeRoot(root, OrderRootType.SOURCES)
      }
      return library
    } else {
      return libraryTableModel.createLibrary(name)
    }
  }

  private fun configureLibraryRoots(library: Library, lib: SoongLibrary) {
    val model = modelsProvider.getModifiableLibraryModel(library)
    lib.roots.forEach { root ->
      val path = androidBuildTop.resolve(root.path)
      model.addRoot(ModuleEditor.pathToUrl(path, true), root.orderRootType)
    }
  }

  private fun removeOrphanLibraries(activeLibraries: Set<String>) {
    // remove all project libraries that are not among the active libraries
    val libraries = libraryTableModel.libraries
    val librariesToRemove = libraries.filterNot { activeLibraries.contains(it.name) }
    librariesToRemove.forEach { library ->
      libraryTableModel.removeLibrary(library)
      orphanLibraries.add(library)
    }
  }

  /**
   * Deletes the xml file from .idea/libraries that corresponds to the orphaned libraries.
   */
  fun deleteOrphanXmls() {
    orphanLibraries.forEach { library ->
      val libxml = projectRoot.resolve(".idea").resolve("libraries")
        .resolve("${library.name?.replace(Regex("[.-]"), "_")}.xml")
      val vf = VfsUtil.findFile(libxml, true)
      if (vf == null) {
        LOG.warn("Library xml file not found: $libxml")
      } else {
        try {
          vf.delete(this@LibraryEditor)
        } catch (e: IOException) {
          LOG.warn("Failed to delete orphan library xml file: $libxml", e)
        }
      }
    }
  }
}
