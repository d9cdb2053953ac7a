package com.android.altlang.clangd.lsp

import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * Canonical lookup key for a C/C++ file.
 *
 * The [path] is the absolute, normalized path rendered as a string.
 */
@JvmInline
value class CxxFileKey private constructor(val path: String) {
  companion object {
    /**
     * Symlinks are not resolved, so a symlinked and a real path to the same file give different
     * keys.
     */
    fun of(path: Path): CxxFileKey =
      CxxFileKey(path.toAbsolutePath().normalize().toString())

    /** Builds a key from [VirtualFile.path]. */
    fun of(file: VirtualFile): CxxFileKey = ofUriOrPath(file.path)

    /**
     * Parses a URI-shaped or path-shaped string into a canonical key using the lexical
     * absolute/normalized path. If the string cannot be parsed as a path, falls back to the
     * string with any `file://` or `file:` prefix removed.
     */
    fun ofUriOrPath(uriOrPath: String): CxxFileKey {
      val pathShaped: Path? = try {
        // Path.of(URI) throws IllegalArgumentException for URIs with a query, fragment or
        // authority, and those fall back below.
        if (uriOrPath.startsWith("file:")) Path.of(URI(uriOrPath))
        else Path.of(uriOrPath)
      } catch (e: IllegalArgumentException) { null }
       catch (e: URISyntaxException) { null }
       catch (e: InvalidPathException) { null }
      // The fallback string is neither absolutized nor normalized.
      return pathShaped?.let { of(it) } ?: CxxFileKey(uriOrPath.removePrefix("file://").removePrefix("file:"))
    }
  }
}
