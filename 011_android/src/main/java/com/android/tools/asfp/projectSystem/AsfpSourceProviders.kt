package com.android.tools.asfp.projectSystem

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.asfp.project.getAndroidBuildTopPathOrNull
import com.android.tools.asfp.soong.permodule.IdeAndroidModule
import com.android.tools.asfp.soong.render.FlaggedResDirs
import com.android.tools.asfp.soong.render.ResourceZipExtractor
import com.android.tools.idea.projectsystem.NamedIdeaSourceProviderBuilder
import com.android.tools.idea.projectsystem.ScopeType
import com.android.tools.idea.projectsystem.SourceProviders
import com.android.tools.idea.projectsystem.SourceProvidersFactory
import com.android.tools.idea.projectsystem.SourceProvidersImpl
import com.android.tools.idea.projectsystem.emptySourceProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import java.nio.file.Files
import java.nio.file.Path
import org.jetbrains.android.facet.AndroidFacet

@StabilityInferred(parameters = 1)
class AsfpSourceProviders : SourceProvidersFactory {

  override fun createSourceProvidersFor(facet: AndroidFacet): SourceProviders {
    val module = facet.module
    val project = module.project
    // Without a known build top, paths resolve against an empty path and so stay as the spec gives
    // them.
    val buildTop = getAndroidBuildTopPathOrNull(project) ?: Path.of("")

    val spec = AsfpModuleSystem.findModuleSpec(module)
    val ownAndroid = spec?.android
    val effectiveAndroid = AsfpModuleSystem.resolveEffectiveAndroidSpec(module)

    // A module whose own spec has a representative is a delegate and gets no resource or asset
    // directories. Keyed off ownAndroid (not effectiveAndroid).
    val isDelegate = ownAndroid?.representative != null

    val packageIndex = AsfpPackageIndex.getInstance(project)

    // The manifest comes from the effective spec, so a delegate still gets one even though its res
    // and asset lists stay empty.
    val manifestPath = effectiveAndroid?.manifest?.let { rel ->
      // Resolve against the build top to get an absolute path.
      val abs = buildTop.resolve(rel).normalize()
      ensureFileInVfs(abs); abs
    }
    val manifestUrl = manifestPath
      ?.let { VfsUtilCore.pathToUrl(it.toString()) }
      // A manifest URL is always set; when the module declares none, point at a path under the
      // build top that doesn't exist.
      ?: VfsUtilCore.pathToUrl(buildTop.resolve(".nonexistent_manifest/AndroidManifest.xml").toString())

    val resUrls = if (isDelegate || ownAndroid == null) emptyList() else {
      // Insertion order decides overlay order, and a URL reached twice keeps only its first
      // position.
      val urls = LinkedHashSet<String>()
      // Ordered resource overlays, when present, are added layer by layer in the given order;
      // flagged sibling dirs are expanded in addResDirs.
      val layered = ownAndroid.orderedResOverlays.isNotEmpty()
      val extraDirs = ownAndroid.extraResDirs
      val extraZips = ownAndroid.extraResZips
      val additionalDirs = if (extraDirs.isEmpty()) ownAndroid.resDirs
        else ownAndroid.resDirs.filter { it !in extraDirs }
      val additionalZips = if (extraZips.isEmpty()) ownAndroid.resZips
        else ownAndroid.resZips.filter { it !in extraZips }
      // When ordered overlays exist, resDirs, resZips and the extra lists are ignored; only the
      // overlay layers contribute.
      if (layered) {
        ownAndroid.orderedResOverlays.forEach { overlay ->
          addResDirs(buildTop, ownAndroid, urls, overlay.resDirs)
          addResZips(buildTop, packageIndex, urls, overlay.resZips)
        }
      } else {
        // Without ordered overlays: extra dirs and zips first, then the remaining res dirs and zips.
        addResDirs(buildTop, ownAndroid, urls, extraDirs)
        addResZips(buildTop, packageIndex, urls, extraZips)
        addResDirs(buildTop, ownAndroid, urls, additionalDirs)
        addResZips(buildTop, packageIndex, urls, additionalZips)
      }
      urls.toList()
    }
    val assetUrls = if (isDelegate || ownAndroid == null) emptyList() else {
      val urls = LinkedHashSet<String>()
      for (aar in ownAndroid.aars) {
        val abs = buildTop.resolve(aar.aar).normalize()
        // AARs that are not extracted, or have no asset dir, are skipped silently. AAR assets come
        // before the module's own asset dirs.
        val extracted = packageIndex.getExtractedAar(abs) ?: continue
        val assetDir = extracted.assetDir ?: continue
        ensureFileInVfs(assetDir)
        urls.add(VfsUtilCore.pathToUrl(assetDir.toString()))
      }
      // Asset directories
      for (d in ownAndroid.assetDirs) {
        // Resolve against the build top to get an absolute path.
        val abs = buildTop.resolve(d).normalize()
        ensureFileInVfs(abs); urls.add(VfsUtilCore.pathToUrl(abs.toString()))
      }
      urls.toList()
    }

    val mainProvider = NamedIdeaSourceProviderBuilder
      .create(module.name, manifestUrl)
      .withScopeType(ScopeType.MAIN)
      .withResDirectoryUrls(resUrls)
      .withAssetsDirectoryUrls(assetUrls)
      .build()

    // The one main provider fills every main, unit and android test list; test fixtures get an
    // empty provider.
    return SourceProvidersImpl(
      mainProvider,
      listOf(mainProvider),
      emptyMap(),
      emptyMap(),
      emptyList(),
      emptyMap(),
      listOf(mainProvider),
      listOf(mainProvider),
      listOf(mainProvider),
      emptySourceProvider(ScopeType.MAIN),
      emptyMap(),
      emptyMap(),
      emptySourceProvider(ScopeType.TEST_FIXTURES)
    )
  }

  /** Makes [path] known to the VFS if it exists on disk; skipped on the dispatch thread or under a read action. */
  private fun ensureFileInVfs(path: Path) {
    val app = ApplicationManager.getApplication()
    // A synchronous refresh must not run on the dispatch thread or inside a read action. There the
    // VFS may not know the path yet, but its URL is still added.
    if (app != null && (app.isDispatchThread || app.isReadAccessAllowed)) return
    val lfs = LocalFileSystem.getInstance()
    // Cheap lookup first; the disk check and refresh run only for paths the VFS lacks.
    if (lfs.findFileByNioFile(path) != null) return
    // A missing path is left alone; callers add its URL regardless.
    if (Files.exists(path)) lfs.refreshAndFindFileByNioFile(path)
  }

  /**
   * Adds the published directory of each resource zip (see [ResourceZipExtractor]) to [urls],
   * in list order.
   */
  private fun addResZips(
    buildTop: Path,
    packageIndex: AsfpPackageIndex,
    urls: LinkedHashSet<String>,
    zips: List<Path>,
  ) {
    for (z in zips) {
      val zipAbs = buildTop.resolve(z).normalize()
      // The published dir's URL is added even if nothing has been extracted there yet.
      val publishedDir = packageIndex.resZipExtractor.publishedResDir(zipAbs)
      ensureFileInVfs(publishedDir)
      urls.add(VfsUtilCore.pathToUrl(publishedDir.toString()))
    }
  }

  /** Adds each resource dir, expanded into its flagged variant dirs unless already expanded, to [urls]. */
  private fun addResDirs(buildTop: Path, ownAndroid: IdeAndroidModule, urls: LinkedHashSet<String>, resRels: List<Path>) {
    for (r in resRels) {
      val resAbs = buildTop.resolve(r).normalize()
      // Already expanded dirs are taken as is; otherwise the flagged variant dirs are added low to high.
      val dirs = if (ownAndroid.resDirsExpanded) listOf(resAbs)
                 else FlaggedResDirs.expand(resAbs).lowToHigh()
      for (d in dirs) { ensureFileInVfs(d); urls.add(VfsUtilCore.pathToUrl(d.toString())) }
    }
  }
}
