/*
 * Stores artifacts derived from source files in directories under casRoot named by the source's
 * SHA-256, and can publish a symlink per source path in symlinksDir. getOrPut hashes the source
 * through getOrComputeSha256, which checks an in-memory index keyed by absolute path and validated
 * by size and mtime; that index is loaded from a tab-separated file at construction and merged
 * back to it after each new hash. If the entry's .done marker is missing or names another hash,
 * the entry is built in a temp directory under three checks: a per-hash JVM monitor from the
 * shared jvmLocks map, a file lock on "<sha>.lock", and a re-check of the marker. The finished
 * directory is renamed into place, or copied with the marker written last, and the symlink is then
 * swapped in via a temporary link.
 */
package com.android.tools.asfp.soong.render

import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Content-addressed store: size/mtime-cached SHA-256, atomic publish, symlink publishing.
 */
class ContentAddressedStore(
    val casRoot: Path,
    val indexFile: Path? = null,
    val symlinksDir: Path? = null
) {
    /**
     * size and mtime are -1 when unreadable; sha256 is lowercase hex.
     */
    data class IndexEntry(val size: Long, val mtime: Long, val sha256: String)

    private val indexMemoryCache = java.util.concurrent.ConcurrentHashMap<Path, IndexEntry>()

    init {
        loadIndexFromDisk()
    }

    private fun loadIndexFromDisk() {
        // With no index file configured, the cache starts empty.
        val idx = indexFile ?: return
        if (!Files.isRegularFile(idx)) return
        // A read failure partway through keeps the entries already added and drops the rest.
        runCatching {
            Files.readAllLines(idx, StandardCharsets.UTF_8).forEach { line ->
                val parts = line.split('\t')
                // Example line "/src/a.kt\t120\t42\t<hex>" gives IndexEntry(120, 42, <hex>); lines
                // with fewer than four fields are skipped and extra fields are ignored.
                if (parts.size >= 4) {
                    val path = Path.of(parts[0])
                    // return@forEach skips only this line, not the whole load.
                    val size = parts[1].toLongOrNull() ?: return@forEach
                    val mtime = parts[2].toLongOrNull() ?: return@forEach
                    val sha256 = parts[3].trim()
                    if (sha256.isNotEmpty()) {
                        indexMemoryCache[path] = IndexEntry(size, mtime, sha256)
                    }
                }
            }
        }
    }

    /**
     * Compute SHA256 with SizeMtime cache matching.
     */
    fun getOrComputeSha256(sourceFile: Path): String {
        // The normalized absolute path is the cache key, so "a/../b.txt" and "b.txt" resolved from
        // the same directory share one entry.
        val abs = sourceFile.toAbsolutePath().normalize()
        if (!Files.isRegularFile(abs)) {
            throw IllegalArgumentException("Source file does not exist: $abs")
        }
        val size = runCatching { Files.size(abs) }.getOrDefault(-1L)
        val mtime = runCatching { Files.getLastModifiedTime(abs).toMillis() }.getOrDefault(-1L)

        val cached = indexMemoryCache[abs]
        // A hit needs both size and mtime to equal the cached values; any change in either forces
        // a rehash.
        if (cached != null && cached.size == size && cached.mtime == mtime) {
            return cached.sha256
        }

        // Reads in 64 KiB chunks, so memory use does not grow with file size.
        val md = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(abs).use { input ->
            val buf = ByteArray(64 * 1024)
            var read: Int
            while (input.read(buf).also { read = it } != -1) {
                md.update(buf, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits (a negative byte such as -1 formats as "ff"),
        // giving a 64-character string.
        val sha256 = md.digest().joinToString("") { "%02x".format(it) }

        // Update and persist
        val newEntry = IndexEntry(size, mtime, sha256)
        // The memory cache is updated first, and persistIndexEntry swallows its own errors, so the
        // hash is returned even if the index cannot be written.
        indexMemoryCache[abs] = newEntry
        persistIndexEntry(abs, newEntry)

        return sha256
    }

    /**
     * Eagerly computes hashes for all files on the given executor.
     */
    fun precomputeHashes(sourceFiles: Collection<Path>, executor: java.util.concurrent.Executor = java.util.concurrent.Executor { it.run() }): List<java.util.concurrent.CompletableFuture<String>> {
        // Returns one future per file, in iteration order. With the default executor each task
        // runs on the calling thread, so every future is already complete on return, and a missing
        // file completes its future exceptionally instead of throwing.
        return sourceFiles.map { file ->
            java.util.concurrent.CompletableFuture.supplyAsync({ getOrComputeSha256(file) }, executor)
        }
    }

    private fun persistIndexEntry(path: Path, entry: IndexEntry) {
        val idx = indexFile ?: return
        // The key comes from the index path, so all stores in this JVM that share an index file
        // serialize through one monitor.
        val lockKey = "index-file-" + idx.toAbsolutePath().normalize().toString()
        val jvmLock = jvmLocks.computeIfAbsent(lockKey) { Any() }
        // FileChannel locks are held per JVM, and a second overlapping lock attempt from the same
        // JVM throws, so threads are serialized here before taking the file lock.
        synchronized(jvmLock) {
            runCatching {
                idx.parent?.let { Files.createDirectories(it) }
                val lockFile = idx.resolveSibling("${idx.fileName}.lock")
                // Locks a sibling "<name>.lock" file rather than the index itself, because the
                // index is replaced by a rename.
                FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                    channel.lock().use {
                        // The file is re-read under the lock so that entries written by other
                        // processes are kept. Rows are keyed by their path column; a replaced key
                        // keeps its original position in the LinkedHashMap.
                        val currentEntries = LinkedHashMap<String, String>()
                        if (Files.isRegularFile(idx)) {
                            Files.readAllLines(idx, StandardCharsets.UTF_8).forEach { l ->
                                val p = l.substringBefore('\t')
                                if (p.isNotBlank()) {
                                    currentEntries[p] = l
                                }
                            }
                        }
                        val pathStr = path.toString()
                        currentEntries[pathStr] = "$pathStr\t${entry.size}\t${entry.mtime}\t${entry.sha256}"

                        // The temp file is created beside the index, or in casRoot when there is
                        // no parent, so the following move can be an atomic rename.
                        val tempIndex = Files.createTempFile(idx.parent ?: casRoot, "index-tmp-", ".tsv")
                        try {
                            Files.write(tempIndex, currentEntries.values.asIterable(), StandardCharsets.UTF_8)
                            // Readers see either the old index or the new one, never a partly
                            // written file.
                            Files.move(tempIndex, idx, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                        } finally {
                            // After a successful move the temp path no longer exists, so this only
                            // removes leftovers from a failed write.
                            Files.deleteIfExists(tempIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the path of the shared symlink for a source file in symlinksDir.
     *
     * @param sourceFile The source file whose symlink path is wanted.
     * @return Path to the shared symlink, or null if symlinksDir is not configured.
     */
    fun publishedSymlink(sourceFile: Path): Path? {
        // Computes the same name that ensureSymlink uses, without touching the filesystem; the
        // link may not exist yet.
        val dir = symlinksDir ?: return null
        val abs = sourceFile.toAbsolutePath().normalize()
        val name = sha1Hex(abs.toString())
        return dir.resolve(name)
    }

    /**
     * Key by absolute source path (SizeMtime-guarded SHA256), producing artifact in cas_root,
     * and publishing symlink in symlinks_dir. Guarded by in-process and file locks.
     */
    fun getOrPut(sourceFile: Path, producer: (source: Path, tmpOutDir: Path) -> Unit): StoreResult {
        val abs = sourceFile.toAbsolutePath().normalize()
        val sha256 = getOrComputeSha256(abs)
        val targetDir = casRoot.resolve(sha256)
        val doneMarker = targetDir.resolve(".done")

        // Fast path: already valid
        if (!isDoneMarkerValid(doneMarker, sha256)) {
            // The lock is per hash, so different sources with identical content share one lock and
            // one entry.
            val lockKey = "cas-key-$sha256"
            val jvmLock = jvmLocks.computeIfAbsent(lockKey) { Any() }

            synchronized(jvmLock) {
                // Re-checked because another thread may have finished the entry while this one
                // waited on the monitor.
                if (!isDoneMarkerValid(doneMarker, sha256)) {
                    Files.createDirectories(casRoot)
                    val lockFile = casRoot.resolve("$sha256.lock")
                    FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                        channel.lock().use {
                            // Third check, since another process may have finished the entry
                            // before the file lock was granted.
                            if (!isDoneMarkerValid(doneMarker, sha256)) {
                                // Delicate cleanup of stale / corrupted target
                                if (Files.exists(targetDir, LinkOption.NOFOLLOW_LINKS)) {
                                    // A target directory without a valid marker is a leftover from
                                    // an interrupted build and is rebuilt from scratch.
                                    deleteRecursivelyIfExists(targetDir)
                                }
                                
                                // The temp directory is inside casRoot so that the final rename
                                // stays on one filesystem.
                                val tempDir = Files.createTempDirectory(casRoot, "$sha256-tmp-")
                                try {
                                    // If producer throws, no marker is written, the finally block
                                    // removes tempDir, and the exception propagates to the caller.
                                    producer(abs, tempDir)
                                    
                                    // Stamp done marker
                                    Files.writeString(tempDir.resolve(".done"), "$sha256\n$abs\n", StandardCharsets.UTF_8)
                                    
                                    // Perform atomic directory path move
                                    try {
                                        // Without REPLACE_EXISTING, this rename fails if the
                                        // target already exists.
                                        Files.move(tempDir, targetDir, StandardCopyOption.ATOMIC_MOVE)
                                    } catch (_: AtomicMoveNotSupportedException) {
                                        fallbackAtomicMove(tempDir, targetDir, sha256)
                                    } catch (_: FileSystemException) {
                                        // Re-verify if another concurrent process succeeded
                                        if (!isDoneMarkerValid(doneMarker, sha256)) {
                                            fallbackAtomicMove(tempDir, targetDir, sha256)
                                        }
                                    }
                                } finally {
                                    // After a successful rename tempDir is gone; otherwise its
                                    // contents are removed here.
                                    deleteRecursivelyIfExists(tempDir)
                                }
                            }
                        }
                    }
                }
            }
        }

        val symlinkPath = if (symlinksDir != null) ensureSymlink(abs, targetDir) else null

        return StoreResult(
            sha256 = sha256,
            casEntry = targetDir,
            symlink = symlinkPath
        )
    }

    // Symlink names: the SHA-1 of the absolute source path, in lowercase hex.
    private fun sha1Hex(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun isDoneMarkerValid(doneMarker: Path, expectedSha: String): Boolean {
        if (!Files.isRegularFile(doneMarker)) return false
        // An unreadable marker counts as invalid, which leads to a rebuild.
        val content = runCatching { Files.readString(doneMarker, StandardCharsets.UTF_8).trim() }.getOrNull() ?: return false
        return content.startsWith(expectedSha)
    }

    private fun fallbackAtomicMove(tempDir: Path, targetDir: Path, sha256: String) {
        // Recheck if lock holders already succeeded
        val targetDone = targetDir.resolve(".done")
        if (isDoneMarkerValid(targetDone, sha256)) return

        // Clean up stale target dir
        if (Files.exists(targetDir, LinkOption.NOFOLLOW_LINKS)) {
            deleteRecursivelyIfExists(targetDir)
            // deleteRecursivelyIfExists swallows its errors, so this existence check is what
            // detects a failed removal.
            if (Files.exists(targetDir, LinkOption.NOFOLLOW_LINKS)) {
                throw FileSystemException(targetDir.toString(), null, "Stale entry could not be removed")
            }
        }

        Files.createDirectories(targetDir)
        // Content is copied first and the marker is written last, so a valid marker means the copy
        // finished.
        copyDirectory(tempDir, targetDir, skipFileName = ".done")
        
        // The temp marker is created inside targetDir, so the move below is a rename within one
        // directory.
        val tempDone = Files.createTempFile(targetDir, ".done-tmp-", "")
        try {
            tempDir.resolve(".done").toFile().copyTo(tempDone.toFile(), overwrite = true)
            try {
                Files.move(tempDone, targetDone, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                // This non-atomic replace is used only when the filesystem refuses atomic moves.
                Files.move(tempDone, targetDone, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            Files.deleteIfExists(tempDone)
        }
    }

    private fun ensureSymlink(absSource: Path, targetDir: Path): Path? {
        // getOrPut calls this only when symlinksDir is set, so the targetDir return applies only
        // to other callers.
        val symDir = symlinksDir ?: return targetDir
        Files.createDirectories(symDir)
        
        val linkName = sha1Hex(absSource.toString())
        val symlink = symDir.resolve(linkName)
        
        // Make sure target is absolute
        val absTarget = targetDir.toAbsolutePath().normalize()
        
        // Check if already correct symlink to this target
        val currentLinkTarget = if (Files.isSymbolicLink(symlink)) {
            runCatching { Files.readSymbolicLink(symlink) }.getOrNull()
        } else {
            null
        }
        
        // Links are created with absTarget, so an up-to-date link compares equal here and is left
        // alone.
        if (currentLinkTarget == absTarget) {
            return symlink
        }
        
        // Not correct, delicate cleanup if exists and is not a symlink
        if (Files.exists(symlink, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(symlink)) {
            deleteRecursivelyIfExists(symlink)
        }

        // Create link via a temporary link and an atomic rename
        val tempLink = symDir.resolve("$linkName-tmp-${UUID.randomUUID()}")
        try {
            Files.createSymbolicLink(tempLink, absTarget)
            Files.move(tempLink, symlink, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Exception) {
            // Fallback: replace the symlink directly; if that fails too, no symlink is returned
            runCatching {
                // Fallback path: delete, then create; there is a brief window where no link
                // exists.
                deleteRecursivelyIfExists(symlink)
                Files.createSymbolicLink(symlink, absTarget)
            }.getOrElse { return null }
        } finally {
            Files.deleteIfExists(tempLink)
        }
        
        return symlink
    }

    private fun copyDirectory(sourceDir: Path, targetDir: Path, skipFileName: String? = null) {
        // Files.walk visits a directory before its contents, and parents are created anyway, so
        // destination directories exist before files are copied.
        Files.walk(sourceDir).use { stream ->
            stream.iterator().forEach { source ->
                val rel = sourceDir.relativize(source).toString()
                // An empty relative path is the root itself. Comparing the relative path means
                // only a top-level ".done" is skipped.
                if (rel.isEmpty() || (skipFileName != null && rel == skipFileName)) return@forEach
                
                val dest = targetDir.resolve(rel)
                if (Files.isDirectory(source)) {
                    Files.createDirectories(dest)
                } else {
                    dest.parent?.let { Files.createDirectories(it) }
                    source.toFile().copyTo(dest.toFile(), overwrite = true)
                }
            }
        }
    }

    internal fun deleteRecursivelyIfExists(dir: Path) {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) return
        // A symlink is deleted itself and never followed, so its target is untouched.
        if (Files.isSymbolicLink(dir) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(dir)
            return
        }
        // Errors are swallowed, so deletion may be partial; callers that depend on it check
        // existence afterwards.
        runCatching {
            Files.walk(dir).use { stream ->
                stream.sorted(Comparator.reverseOrder())
                    .forEach { Files.deleteIfExists(it) }
            }
        }
    }

    data class StoreResult(
        val sha256: String,
        val casEntry: Path,
        val symlink: Path?
    )

    companion object {
        const val DONE_MARKER = ".done"
        /**
         * Lives in the companion object, so every store instance in the JVM shares these monitors.
         */
        private val jvmLocks = ConcurrentHashMap<String, Any>()

        /**
         * Derive store directory locations from the cache root and kind.
         */
        fun forKind(cacheRoot: Path, kind: String, symlinks: Boolean = true): ContentAddressedStore {
            // Example with kind "render": for "/c/asfp/g/render" (scoped), cas is "/c/asfp/cas",
            // the index is "/c/asfp/g/index/render.tsv" and the symlinks go in "/c/asfp/g/render".
            // For "/c" (not scoped), these are "/c/cas", "/c/index/render.tsv" and "/c/render".
            val norm = cacheRoot.toAbsolutePath().normalize()
            // Scoped when cacheRoot ends in <kind> and its grandparent is named "asfp"
            val isScoped = norm.fileName?.toString() == kind && norm.parent?.parent?.fileName?.toString() == "asfp"
            
            val casRoot = if (isScoped) {
                norm.parent.parent.resolve("cas")
            } else {
                norm.resolve("cas")
            }
            val idxFile = if (isScoped) {
                norm.parent.resolve("index").resolve("$kind.tsv")
            } else {
                norm.resolve("index").resolve("$kind.tsv")
            }
            // Choosing the symlink directory tests only the last path segment, not the "asfp"
            // grandparent.
            val symDir = if (!symlinks) null else if (norm.fileName?.toString() == kind) {
                norm
            } else {
                norm.resolve(kind)
            }
            
            return ContentAddressedStore(casRoot, idxFile, symDir)
        }
    }
}
