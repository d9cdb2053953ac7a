/*
 * Locates and reads the lightbuild version catalog, a YAML file named libs.catalog.yaml. Lookup
 * walks up from a context file's directory, checking a lightbuild subfolder before the directory
 * itself, and falls back to the guessed project root. The PSI readers then pull anchored version
 * entries from the top-level versions sequence and library key-values from the top-level libraries
 * mapping.
 */
package com.android.tools.idea.projectsystem.lightbuild.catalog

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.yaml.YAMLLanguage
import org.jetbrains.yaml.YAMLUtil
import org.jetbrains.yaml.psi.YAMLAnchor
import org.jetbrains.yaml.psi.YAMLFile
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping
import org.jetbrains.yaml.psi.YAMLScalar
import org.jetbrains.yaml.psi.YAMLSequence

object LightbuildCatalogUtils {
  const val GROUP_KEY = "group"
  const val NAME_KEY = "name"
  const val MODULE_KEY = "module"
  const val VERSION_KEY = "version"
  const val VERSIONS_KEY = "versions"
  const val LIBRARIES_KEY = "libraries"
  /**
   * The keys a library mapping entry may use, kept as one set for membership checks.
   */
  val LIBRARY_KEYS = setOf(GROUP_KEY, NAME_KEY, MODULE_KEY, VERSION_KEY)

  fun isLightbuildCatalogFile(element: PsiElement?): Boolean {
    // Accepts either a file or any element inside one; a null element, or one with no containing
    // file, gives false.
    val file = (element as? PsiFile) ?: element?.containingFile ?: return false
    if (!file.isValid) return false
    if (file.language != YAMLLanguage.INSTANCE && file !is YAMLFile) return false

    // The name check also tries the virtual file, then the original file's virtual file, so a
    // non-physical PSI copy of the catalog still matches.
    return file.name == "libs.catalog.yaml" ||
      (file.virtualFile?.name ?: file.originalFile.virtualFile?.name) == "libs.catalog.yaml"
  }

  fun findVersionCatalogVirtualFile(project: Project, contextFile: PsiFile?): VirtualFile? {
    // Starts from the original file's parent folder, so a copied PSI file resolves against where
    // the real file lives.
    var searchDir = contextFile?.originalFile?.virtualFile?.parent ?: contextFile?.virtualFile?.parent
    while (searchDir != null) {
      val catalog = findCatalogIn(searchDir)
      // The nearest ancestor wins; an invalid match is passed over and the search keeps climbing.
      if (catalog != null && catalog.isValid) return catalog
      searchDir = searchDir.parent
    }


    // Reached only when no ancestor holds a valid catalog, or when there is no context file at
    // all.
    val projectDir = project.guessProjectDir()
    if (projectDir != null) {
      val catalog = findCatalogIn(projectDir)
      if (catalog != null && catalog.isValid) return catalog
    }

    return null
  }

  fun findVersionCatalogFile(project: Project, contextFile: PsiFile?): YAMLFile? {
    val vf = findVersionCatalogVirtualFile(project, contextFile) ?: return null
    return PsiManager.getInstance(project).findFile(vf) as? YAMLFile
  }

  fun getCatalogVersions(catalogFile: YAMLFile): List<CatalogVersion> {
    // The versions value must be a top-level YAML sequence; a missing key or any other value type
    // gives an empty list.
    val versionsKeyValue = YAMLUtil.getTopLevelKeys(catalogFile).find { it.keyText == VERSIONS_KEY } ?: return emptyList()
    val versionsSeq = versionsKeyValue.value as? YAMLSequence ?: return emptyList()
    return versionsSeq.items.flatMap { item ->
      PsiTreeUtil.findChildrenOfType(item, YAMLAnchor::class.java).mapNotNull { anchor ->
        val refName = anchor.name
        if (refName.isEmpty()) return@mapNotNull null
        // The anchored value is read from the anchor's marked value, or from its parent when the
        // anchor sits inside the scalar.
        val anchoredScalar = (anchor.markedValue as? YAMLScalar) ?: (anchor.parent as? YAMLScalar)
        // The version is the scalar text after the anchor, trimmed and unquoted: for the item &lib
        // '3' this gives CatalogVersion("lib", "3"). With no scalar, the version is empty.
        val version = anchoredScalar?.text?.substringAfter(anchor.text)?.trim()?.trim('"', '\'') ?: ""
        CatalogVersion(refName, version)
      }
    }
  }

  data class CatalogVersion(val referenceName: String, val version: String)

  /**
   * Matches on the key text and returns the first match, or null if none matches.
   */
  fun getCatalogLibraryKey(catalogFile: YAMLFile, libraryName: String): YAMLKeyValue? = getCatalogLibraries(catalogFile).find { it.keyText == libraryName }

  fun getCatalogLibraries(catalogFile: YAMLFile): Collection<YAMLKeyValue> {
    val librariesKeyValue = YAMLUtil.getTopLevelKeys(catalogFile).find { it.keyText == LIBRARIES_KEY } ?: return emptyList()
    // The libraries value must be a mapping; otherwise an empty collection is returned.
    return (librariesKeyValue.value as? YAMLMapping)?.keyValues ?: emptyList()
  }

  private fun findCatalogIn(dir: VirtualFile): VirtualFile? {
    // Try lightbuild/libs.catalog.yaml first, then libs.catalog.yaml in the directory itself
    return dir.findChild("lightbuild")?.findChild("libs.catalog.yaml")
      ?: dir.findChild("libs.catalog.yaml")
  }
}
