package com.android.tools.asfp.soong

import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Files
import java.nio.file.Path

/**
 * Determines the source directories to search using symlink expansion.
 *
 * Some directories in the module's content root are merely symlinks directing to some other
 * source root in the full build system view.
 *
 * Steps to computing the source roots:
 * 1) Find all symlinks in the module's content root, skipping the content entry's excluded
 * folders.
 * 2) Include each symlink directory as a source root if the symlink target exists inside of
 * `$ANDROID_BUILD_TOP`.
 * 3) Symlinks that point to locations outside of `$ANDROID_BUILD_TOP` are left out.
 *
 * Returns null when the content root does not exist or contains no such symlinks.
 */
suspend fun ModuleEditor.mirroredSourceRootsInSymlinks(
  contentEntry: ContentEntry,
  existingSourceRoots: Map<Path, ModuleEditor.SourceRootData>,
): Pair<ContentEntry, List<ModuleEditor.SourceRootData>>? {
  // Normalized so it matches the normalized excluded paths exactly; the scan checks exclusion by
  // path equality, not by prefix.
  val contentPath = Path.of(VfsUtil.urlToPath(contentEntry.url)).normalize()
  if (!Files.exists(contentPath)) return null
  val excludedPaths =
    contentEntry.excludeFolders.map { Path.of(VfsUtil.urlToPath(it.url)).normalize() }.toSet()
  val symlinks = scanDirForSymlinks(androidBuildTop, contentPath, excludedPaths)
  // Groups link locations by target, so one target reached through several symlinks keeps all of
  // its link locations.
  val symlinkMap = symlinks.groupBy({ it.first }, { it.second })
  // No symlink inside the build top means no mirrored roots, so the content entry gets no result.
  if (symlinkMap.isEmpty()) return null
  return contentEntry to computeMirroredSourceRoots(existingSourceRoots, symlinkMap)
}
