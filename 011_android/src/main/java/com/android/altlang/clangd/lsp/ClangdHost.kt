package com.android.altlang.clangd.lsp

import com.android.altlang.clangd.ClangdVersion
import com.android.altlang.clangd.Location
import com.android.altlang.compdb.NativeCompileCommand
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path

/**
 * The variation point that lets the shared clangd engine serve different kinds of projects. The
 * engine consults these hooks and chooses its defaults from [databaseMode].
 *
 * Resolved via [forProject]; when no host is registered (or none applies) the built-in defaults are used.
 */
interface ClangdHost {
  /** True if this host manages the given project. */
  fun appliesTo(project: Project): Boolean

  /** The compile-database mode this project uses. */
  fun databaseMode(project: Project): CompileDatabaseMode

  /** An absolute clangd binary to use, or null to fall back to [Location.clangdPath]. */
  fun findClangd(project: Project): Path? = null

  /** Project-wide fallback compiler flags, or null for none. */
  fun fallbackFlags(project: Project): List<String>? = null

  /** `--query-driver` glob patterns, or an empty set for none. */
  fun queryDriverPatterns(project: Project): Set<String> = emptySet()

  /** An engine-native compile command for [file], or null when none is available. */
  fun provisionalCommand(project: Project, file: VirtualFile): NativeCompileCommand? = null

  /** The workspace root to use, or null for the default. */
  fun workspaceRoot(project: Project): Path? = null

  /** A `.clangd` YAML body to use instead of the stock one, or null for the stock config. */
  fun configYaml(project: Project): String? = null

  /** The project's output directory, or null for none. */
  fun outDir(project: Project): Path? = null

  companion object {
    val EP_NAME: ExtensionPointName<ClangdHost> =
      ExtensionPointName.create("com.android.altlang.clangd.lsp.host")

    /** The host managing [project], or null when none applies (then built-in defaults stand). */
    fun forProject(project: Project): ClangdHost? {
      // An unavailable application or extension point simply means no host applies.
      val area = runCatching { application.extensionArea }.getOrNull() ?: return null
      // Returns null instead of reading extensions from an extension point this application never
      // registered.
      if (!area.hasExtensionPoint(EP_NAME)) return null
      // The first registered host that applies wins, so registration order decides when several
      // hosts claim the same project.
      return EP_NAME.extensionList.firstOrNull { it.appliesTo(project) }
    }

    /**
     * The clangd binary to launch for [project]: the host clangd if it is an executable file, else
     * [Location.clangdPath].
     */
    fun clangdPath(project: Project): Path? {
      val host = forProject(project)
      // A host path that is missing or not executable falls back to Location.clangdPath. The
      // result is still null when that is null too.
      return host?.findClangd(project)?.takeIf { Files.isExecutable(it) } ?: Location.clangdPath
    }

    /** The hook values of [project]'s host (or their built-in defaults) plus the clangd major version. */
    fun snapshot(project: Project): ClangdHostSnapshot {
      // The host is resolved once, so every field below comes from the same host.
      val host = forProject(project)
      // This applies the same executable check as clangdPath, so clangdExecutable matches what
      // clangdPath returns.
      val clangd = host?.findClangd(project)?.takeIf { Files.isExecutable(it) } ?: Location.clangdPath
      // With no host, the mode is COMPLETE, fallback flags are null and the driver patterns are
      // empty. clangdMajor is null when no executable was found.
      return ClangdHostSnapshot(
        clangdExecutable = clangd,
        clangdMajor = clangd?.let { ClangdVersion.majorVersion(it) },
        databaseMode = host?.databaseMode(project) ?: CompileDatabaseMode.COMPLETE,
        fallbackFlags = host?.fallbackFlags(project),
        queryDriverPatterns = host?.queryDriverPatterns(project) ?: emptySet(),
        workspaceRoot = host?.workspaceRoot(project),
        configYaml = host?.configYaml(project),
        outDir = host?.outDir(project),
      )
    }
  }
}
