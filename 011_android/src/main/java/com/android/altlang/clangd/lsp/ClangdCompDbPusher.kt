/*
 * Reacts to a change of active compilation database by either restarting clangd or pushing fresh
 * per-file entries to it. A restart wins when the compile-commands directory differs from the last
 * one seen or when any compiler falls outside the query drivers clangd was launched with.
 * Otherwise entries are built for the open and overlay keys, from the in-memory effective commands
 * when present or else by reading the database file. The only shared state is the last directory,
 * which each call swaps for the new one.
 */
package com.android.altlang.clangd.lsp

import com.android.altlang.compdb.ActiveCompDbListener
import com.android.altlang.compdb.CompDbReader
import com.android.altlang.compdb.CompDbSynthesizer
import com.android.altlang.compdb.SynthesisResult
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.project.Project
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import com.intellij.platform.lsp.api.LspServerManager
import com.intellij.platform.lsp.api.LspServerSupportProvider
import java.util.concurrent.CancellationException

/**
 * Pushes compilation-database entries for the tracked files to clangd when the active compilation
 * database changes, or restarts clangd when the compile-commands directory moves or a compiler is
 * not covered by the launch-time query drivers.
 */
class ClangdCompDbPusher(
    initialCompileCommandsDir: Path?,
    private val launchedQueryDrivers: () -> List<String>,
    private val keysToPush: () -> Set<CxxFileKey>,
    private val pushAction: (Map<CxxFileKey, ClangdCompileCommandEntry>) -> Unit,
    private val restartAction: () -> Unit,
) : ActiveCompDbListener {

  /**
   * Binds every callback to the project's ClangdSessionManager, so keys and query drivers are read
   * fresh on each change.
   */
  constructor(
      project: Project
  ) : this(
      CompDbSynthesizer.getSynthesizedCompDbDir(project),
      launchedQueryDrivers = {
        ClangdSessionManager.getInstance(project).launchedQueryDrivers().orEmpty()
      },
      keysToPush = {
        ClangdSessionManager.getInstance(project).let { manager ->
          manager.openFileKeys() + manager.overlayKeys()
        }
      },
      pushAction = { changes -> ClangdSessionManager.getInstance(project).pushEntries(changes, true) },
      restartAction = { restartClangd(project) },
  )

  /**
   * Starts as the synthesized directory, so the first change only restarts clangd if the directory
   * actually differs from it.
   */
  private val lastCompileCommandsDir = AtomicReference(initialCompileCommandsDir?.toAbsolutePath()?.normalize())

  override fun activeCompDbChanged(result: SynthesisResult) {
    val newCompileCommandsDir = result.compDbFile.parent?.toAbsolutePath()?.normalize()
    // getAndSet records the new directory even when restarting, so /a then /b restarts once, and a
    // following /b does not; a null on either side never counts as a move.
    val compileCommandsChanged = lastCompileCommandsDir.getAndSet(newCompileCommandsDir).let {
      it != null && newCompileCommandsDir != null && it != newCompileCommandsDir
    }

    val queryDrivers = launchedQueryDrivers()
    // An empty driver list (nothing launched yet) skips this check, so such a change can never
    // restart for driver reasons.
    val queryDriverStale =
        queryDrivers.isNotEmpty() &&
            result.compilers.any { compiler -> !isCoveredByQueryDrivers(compiler, queryDrivers) }

    if (compileCommandsChanged || queryDriverStale) {
      restartAction()
      return
    }

    val keys = keysToPush()
    if (keys.isEmpty()) return

    // A non-empty effective command map is trusted alone; keys missing from it are dropped rather
    // than looked up in the file.
    val entries =
        if (result.effectiveCommands.isNotEmpty()) {
          buildMap {
            for (key in keys) {
              // The lookup only hits when Path.of of the key's path equals the map's key exactly.
              val command = result.effectiveCommands[Path.of(key.path)] ?: continue
              put(key, ClangdCompileCommandEntry(command.workingDirectory, command.arguments))
            }
          }
        } else {
          readCompDbEntries(result.compDbFile, keys)
        }
    if (entries.isNotEmpty()) {
      pushAction(entries)
    }
  }

  companion object {
    fun readCompDbEntries(
        compDbFile: Path,
        keys: Set<CxxFileKey>,
    ): Map<CxxFileKey, ClangdCompileCommandEntry> {
      // A missing database yields an empty map, so the caller pushes nothing.
      if (!Files.isRegularFile(compDbFile)) return emptyMap()
      val result = mutableMapOf<CxxFileKey, ClangdCompileCommandEntry>()
      try {
        Files.newBufferedReader(compDbFile, StandardCharsets.UTF_8).use { reader ->
          val compileCommandsDir = compDbFile.parent?.toString() ?: ""
          CompDbReader.forEachEntry(reader, compileCommandsDir) { entry ->
            val key = CxxFileKey.of(entry.sourceFile.toPath())
            // Entries for untracked files are skipped; a later entry for the same key overwrites
            // an earlier one.
            if (key !in keys) return@forEachEntry
            result[key] =
                ClangdCompileCommandEntry(
                    workingDirectory = entry.directory.path,
                    compilationCommand = CompDbSynthesizer.expandArguments(entry.arguments),
                )
          }
        }
      } catch (e: IOException) {
        // Entries gathered before the failure are still returned and pushed.
        fileLogger().warn("Could not read compilation database at $compDbFile", e)
      }
      return result
    }

    /**
     * Exact string equality is tried first; otherwise each pattern is a glob with backslashes
     * turned into slashes, so "/usr/bin/clang*" covers "/usr/bin/clang++". An unparsable compiler
     * path falls back to exact matching only, and a malformed glob counts as not covering.
     */
    internal fun isCoveredByQueryDrivers(compiler: String, patterns: List<String>): Boolean {
      val compilerPath =
          try {
            Path.of(compiler)
          } catch (_: InvalidPathException) {
            return compiler in patterns
          }
      return patterns.any { pattern ->
        pattern == compiler ||
            try {
              FileSystems.getDefault()
                  .getPathMatcher("glob:${pattern.replace('\\', '/')}")
                  .matches(compilerPath)
            } catch (_: IllegalArgumentException) {
              false
            }
      }
    }
  }
}

/**
 * Ensures the clangd LSP server has been started for this project. Safe to
 * call repeatedly; `startServersIfNeeded` is idempotent.
 */
fun startClangdIfNeeded(project: Project) {
  if (project.isDisposed) {
    return
  }
  // Nothing to start when the clangd LSP support provider isn't registered.
  val supportProvider =
    LspServerSupportProvider.EP_NAME.findExtension(IntellijCxxLspLanguageServerProvider::class.java)
  if (supportProvider == null) return
  try {
    LspServerManager.getInstance(project)
      .startServersIfNeeded(IntellijCxxLspLanguageServerProvider::class.java)
  } catch (e: CancellationException) {
    // Cancellation is rethrown so it reaches the caller instead of being logged as a start
    // failure.
    throw e
  } catch (e: Exception) {
    fileLogger().warn("Failed to start the clangd language server", e)
  }
}

/**
 * Forces the clangd server to restart so it picks up newly written settings.
 */
fun restartClangd(project: Project) {
  if (project.isDisposed) {
    return
  }
  // Counts restart requests, including those made while the provider is unregistered.
  ClangdSessionManager.getInstance(project).restartCountForTests++
  val supportProvider =
    LspServerSupportProvider.EP_NAME.findExtension(IntellijCxxLspLanguageServerProvider::class.java)
  if (supportProvider == null) return
  try {
    LspServerManager.getInstance(project)
      .stopAndRestartIfNeeded(IntellijCxxLspLanguageServerProvider::class.java)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    fileLogger().warn("Failed to restart the clangd language server", e)
  }
}
