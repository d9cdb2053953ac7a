/*
 * Builds jars containing a generated R class for sets of resource directories, and reports which
 * edited resources are missing from existing R jars. Resource dirs are reduced to a SHA-256 digest
 * built from per-file content hashes. Those hashes are memoized in LRU maps by size and mtime and
 * optionally persisted beside the outputs. The digest names each output jar and its meta file, and
 * a jar is reused only when its meta matches. On a miss, work runs under an in-process key lock
 * and then an OS file lock, rechecking for a hit each time; scanResources collects names,
 * generateRJava writes source, javac compiles it in-process or as an external process, and the
 * classes are packed into a jar. findNewResources parses edited files the same way and compares
 * them with field names read straight from R$ class files in given jars.
 */
package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import com.android.tools.asfp.soong.writeAtomically
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.zip.ZipFile
import javax.lang.model.SourceVersion
import javax.tools.ToolProvider
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants

/**
 * Exposes the isCancelled() method as a property, so every cancellation check in the synthesis
 * paths reads as a plain condition.
 */
private val FastCompileCancellation.isCancelled: Boolean get() = isCancelled()

/**
 * All state lives in this singleton: the three LRU caches, the per-key lock map and the set of
 * digest directories already loaded, so every caller in the process shares them.
 */
object ResourceDirRJarSynthesizer {

    /** In-process locks by key, counted by [AcquireKeyLock] and dropped by [ReleaseKeyLock]. */
    private val keyLocks = ConcurrentHashMap<String, KeyLock>()

    // Runs [block] holding the in-process lock for [key].
    private inline fun <T> withKeyLock(key: String, block: () -> T): T {
        // compute runs atomically for one key, so concurrent callers with the same key receive the
        // same lock object; the !! throws if AcquireKeyLock yields null.
        val lock = keyLocks.compute(key, AcquireKeyLock)!!
        try {
            // Synchronizing on the shared object serializes blocks for one key inside this process
            // only; other processes are kept out by the file locks taken inside synthesize and
            // synthesizePackages.
            return synchronized(lock) { block() }
        } finally {
            // Runs in finally, so the entry is released even when block throws or leaves through a
            // non-local return, as synthesize does from inside the lock.
            keyLocks.computeIfPresent(key, ReleaseKeyLock)
        }
    }

    // Bound for rJarFieldsCache; its removeEldestEntry override evicts the least recently accessed
    // entry once the size goes past this.
    private const val MAX_RJAR_CACHE_ENTRIES = 64

    // Bound for fileDigestCache, which is also what savePersistedDigests writes out, so the
    // persisted file never has more lines than this.
    private const val MAX_FILE_DIGEST_CACHE_ENTRIES = 65536

    // Bound for dirDigestCache, one entry per normalized resource directory.
    private const val MAX_DIR_DIGEST_CACHE_ENTRIES = 512

    // A jar at or below this size counts as a miss in both isHit checks; 22 bytes is the size of a
    // zip archive with no entries, so empty or truncated outputs are rebuilt.
    private const val EMPTY_ZIP_BYTES = 22L

    // Chunk size used when streaming a file through the digest in sha256Hex(Path).
    private const val HASH_STREAM_BUFFER_BYTES = 8192

    // File name inside the digest cache dir (workDir in both synthesize paths) holding
    // tab-separated F lines of path, size, mtime and hex sha.
    private const val PERSISTED_DIGESTS_FILE_NAME = "resource-digests.v1"

    // Common start of every int field line that generateRJava emits, indented four spaces to sit
    // inside a nested type class.
    private const val INT_FIELD_PREFIX = "    public static int "

    // Guards loadedDigestDirs and reads and writes of the persisted digest file; fileDigestCache
    // relies on its own synchronized-map lock.
    private val persistedCacheLock = Any()

    // Normalized digest directories already read in this process, so loadPersistedDigests reads
    // each file at most once until clearCachesForTest empties the set.
    private val loadedDigestDirs = HashSet<Path>()

    // Counts actual file reads made by resourceFileSha on a cache miss; cache hits do not change
    // it.
    internal val fileHashReadCountForTest: AtomicLong = AtomicLong(0L)

    // Matches on the file name alone, not the path: dotfiles, names ending in ~ or .scc, and names
    // equal to CVS, thumbs.db or picasa.ini are skipped. A path without a file name, such as a
    // root, also counts as ignored.
    fun isIgnoredResourceEntry(file: Path): Boolean {
        val name = file.fileName?.toString() ?: return true
        return name.startsWith(".") ||
            name.endsWith("~") ||
            name.endsWith(".scc") ||
            name == "CVS" ||
            name == "thumbs.db" ||
            name == "picasa.ini"
    }

    // Decides whether a path counts toward the resource digest. Files directly under resDir (one
    // path part) are kept, and so are paths that cannot be relativized against resDir. Inside
    // values or values-* folders only .xml files count: values-en/strings.xml counts but
    // values/notes.txt does not.
    internal fun isResourceInputPath(resDir: Path, file: Path): Boolean {
        if (isIgnoredResourceEntry(file)) return false
        val rel =
            runCatching { resDir.relativize(file) }
                .getOrNull()
                ?: return true
        if (rel.nameCount < 2) return true
        // Only the first folder below resDir decides whether the path is a values path; deeper
        // folder names play no part.
        val folderName = rel.getName(0).toString()
        val isValues = folderName == "values" || folderName.startsWith("values-")
        return !isValues || file.fileName.toString().endsWith(".xml", ignoreCase = true)
    }

    // Adds a regular-file check to isResourceInputPath, so directories met during a walk are
    // dropped; override paths, which may not exist on disk, use isResourceInputPath directly.
    internal fun isResourceInputFile(resDir: Path, file: Path): Boolean =
        Files.isRegularFile(file) && isResourceInputPath(resDir, file)

    // Empties the three in-memory caches and the loaded-directory set, so the next digest call
    // rereads the persisted file; the persisted file itself stays on disk.
    internal fun clearCachesForTest() {
        fileDigestCache.clear()
        dirDigestCache.clear()
        rJarFieldsCache.clear()
        synchronized(persistedCacheLock) { loadedDigestDirs.clear() }
    }

    // Lists every resource input file under resDir recursively, in sorted path order, which keeps
    // the digest order stable. A non-directory yields an empty list, and so does any failure
    // during the walk, such as a file vanishing mid-walk.
    private fun resourceFilesIn(resDir: Path): List<Path> {
        if (!Files.isDirectory(resDir)) return emptyList()
        // Walking the normalized absolute path makes every result absolute, so results match
        // fileDigestCache keys and relativize cleanly against the same dirNorm.
        val dirNorm = resDir.toAbsolutePath().normalize()
        return runCatching {
                Files.walk(dirNorm).use { stream ->
                    stream
                        .filter { isResourceInputFile(dirNorm, it) }
                        .sorted()
                        .toList()
                }
            }
            .getOrDefault(emptyList())
    }

    // Formats each digest byte as two lowercase hex digits, giving 64 characters; used for
    // override contents, which are hashed in memory.
    internal fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        return hash.joinToString("") { "%02x".format(it) }
    }

    // Streams the file through the digest in buffer-sized chunks instead of loading it whole; any
    // I/O failure, including a missing file, yields null.
    internal fun sha256Hex(path: Path): String? =
        runCatching {
                val digest = MessageDigest.getInstance("SHA-256")
                val buf = ByteArray(HASH_STREAM_BUFFER_BYTES)
                Files.newInputStream(path).use { input ->
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, which ends the loop.
                        if (n <= 0) break
                        digest.update(buf, 0, n)
                    }
                }
                digest.digest().joinToString("") { "%02x".format(it) }
            }
            .getOrNull()

    // Tries the path exactly as given, then its absolute normalized form, so callers may key
    // contentOverrides either way; an empty map skips both lookups.
    private fun overrideBytesFor(path: Path, contentOverrides: Map<Path, ByteArray>): ByteArray? {
        if (contentOverrides.isEmpty()) return null
        return contentOverrides[path] ?: contentOverrides[path.toAbsolutePath().normalize()]
    }

    // Parsers read override bytes when present, so in-memory edits are parsed instead of the disk
    // copy; the caller closes the returned stream.
    private fun openInput(path: Path, contentOverrides: Map<Path, ByteArray>): InputStream {
        val overrideBytes = overrideBytesFor(path, contentOverrides)
        return if (overrideBytes != null) overrideBytes.inputStream() else Files.newInputStream(path)
    }

    // Merges the persisted digest file into fileDigestCache once per directory per process. Lines
    // that are not F followed by path, numeric size, numeric mtime and sha are skipped.
    // putIfAbsent keeps any entry already computed in memory. A read failure partway through keeps
    // the lines read so far.
    private fun loadPersistedDigests(digestCacheDir: Path?) {
        if (digestCacheDir == null) return
        val dir = digestCacheDir.toAbsolutePath().normalize()
        synchronized(persistedCacheLock) {
            // add returns false when the directory is already recorded, so later calls return
            // without touching disk; the directory is recorded even when no file exists yet.
            if (!loadedDigestDirs.add(dir)) return
            val cacheFile = dir.resolve(PERSISTED_DIGESTS_FILE_NAME)
            if (!Files.isRegularFile(cacheFile)) return
            runCatching {
                Files.newBufferedReader(cacheFile, StandardCharsets.UTF_8).use { reader ->
                    reader.forEachLine { line ->
                        val parts = line.split('\t')
                        if (parts.size == 5 && parts[0] == "F") {
                            val size = parts[2].toLongOrNull() ?: return@forEachLine
                            val mtime = parts[3].toLongOrNull() ?: return@forEachLine
                            // Loaded entries are not rechecked here; resourceFileSha uses one only
                            // while the file's current size and mtime still match it.
                            fileDigestCache.putIfAbsent(Path.of(parts[1]), ResourceFileDigest(size, mtime, parts[4]))
                        }
                    }
                }
            }
        }
    }

    // Writes every entry of fileDigestCache as one line, whatever resource directories the entries
    // came from. The snapshot is taken while holding the map's own monitor, because iterating a
    // synchronized map requires the caller to hold it. The write then happens under
    // persistedCacheLock.
    private fun savePersistedDigests(digestCacheDir: Path?) {
        if (digestCacheDir == null) return
        val dir = digestCacheDir.toAbsolutePath().normalize()
        val snapshot =
            synchronized(fileDigestCache) {
                fileDigestCache.entries.map { (p, d) -> "F\t$p\t${d.size}\t${d.mtime}\t${d.sha}\n" }
            }
        synchronized(persistedCacheLock) {
            runCatching {
                Files.createDirectories(dir)
                val cacheFile = dir.resolve(PERSISTED_DIGESTS_FILE_NAME)
                // The block fills the temp path handed to it by writeAtomically; any failure,
                // including creating the directory, is swallowed and the in-memory cache is left
                // as it is.
                writeAtomically(cacheFile) { temp ->
                    Files.newBufferedWriter(temp, StandardCharsets.UTF_8).use { writer ->
                        for (line in snapshot) writer.write(line)
                    }
                }
            }
        }
    }

    // Returns the file's hex sha paired with true when the file had to be read, or with false on a
    // cache hit. A hit needs both size and mtime to match, so a same-size edit with a new mtime is
    // hashed again. A read failure returns null and leaves the cache unchanged.
    private fun resourceFileSha(path: Path, size: Long, mtime: Long): Pair<String, Boolean>? {
        fileDigestCache[path]
            ?.takeIf { it.size == size && it.mtime == mtime }
            ?.let {
                return Pair(it.sha, false)
            }
        val sha = sha256Hex(path) ?: return null
        fileHashReadCountForTest.incrementAndGet()
        fileDigestCache[path] = ResourceFileDigest(size, mtime, sha)
        return Pair(sha, true)
    }

    // Produces sorted (relative path, sha) pairs for one normalized resource dir, plus a flag
    // telling whether any file was freshly hashed. Relative paths use forward slashes, so the
    // digest does not depend on the platform separator. Overrides inside the dir are merged into
    // the file list and hashed from their bytes.
    private fun dirEntries(
        dirNorm: Path,
        contentOverrides: Map<Path, ByteArray>,
    ): Pair<List<Pair<String, String>>, Boolean> {
        if (!Files.isDirectory(dirNorm)) return Pair(emptyList(), false)

        val overrideKeysInDir =
            contentOverrides.keys
                .map { it.toAbsolutePath().normalize() }
                .filter { it.startsWith(dirNorm) && isResourceInputPath(dirNorm, it) }
        val hasOverridesInDir = overrideKeysInDir.isNotEmpty()
        val files =
            if (hasOverridesInDir) {
                (resourceFilesIn(dirNorm) + overrideKeysInDir).distinct().sorted()
            } else {
                resourceFilesIn(dirNorm)
            }

        // Directory fast path: when the current list of size and mtime stamps equals the cached
        // one, the cached entries are reused without looking up any file hash. The path is skipped
        // whenever overrides apply, since override contents carry no stamp.
        if (!hasOverridesInDir) {
            // A file whose size or mtime cannot be read is left out, which makes the list differ
            // from a stored list that had it, so the comparison misses.
            val currentStamps =
                files.mapNotNull { f ->
                    val size = runCatching { Files.size(f) }.getOrNull() ?: return@mapNotNull null
                    val mtime = lastModifiedMillisOrNull(f) ?: return@mapNotNull null
                    dirNorm.relativize(f).toString().replace('\\', '/') to
                        ResourceFileStamp(size, mtime)
                }
            // Lists of pairs compare by value, so order, paths, sizes and mtimes must all match;
            // any added, removed or touched file falls through to the per-file loop.
            dirDigestCache[dirNorm]?.takeIf { it.stamps == currentStamps }?.let {
                return Pair(it.entries, false)
            }
        }

        val pairedStamps = ArrayList<Pair<String, ResourceFileStamp>>(files.size)
        val entries = ArrayList<Pair<String, String>>(files.size)
        var missed = false
        var allFilesPaired = true
        // A file whose stamp or hash cannot be read is left out of entries entirely, so it does
        // not affect the digest, and the result for this dir is then not cached.
        for (f in files) {
            val rel = dirNorm.relativize(f).toString().replace('\\', '/')
            val overrideBytes = overrideBytesFor(f, contentOverrides)
            if (overrideBytes != null) {
                // Override bytes are hashed directly and never enter fileDigestCache or the
                // stamps.
                entries.add(rel to sha256Hex(overrideBytes))
                continue
            }
            val size = runCatching { Files.size(f) }.getOrNull()
            val mtime = lastModifiedMillisOrNull(f)
            if (size == null || mtime == null) {
                allFilesPaired = false
                continue
            }
            val hashed = resourceFileSha(f, size, mtime)
            if (hashed == null) {
                allFilesPaired = false
                continue
            }
            val (sha, wasMiss) = hashed
            if (wasMiss) missed = true
            pairedStamps.add(rel to ResourceFileStamp(size, mtime))
            entries.add(rel to sha)
        }
        // Stores the result only when no overrides applied and every file was stamped and hashed,
        // so a partial view or an edited view never becomes the cached state.
        if (!hasOverridesInDir && allFilesPaired) {
            dirDigestCache[dirNorm] = CachedDirDigest(pairedStamps, entries)
        }
        // The flag reports fresh hashes only; a dir-cache hit, or a run where every file hit the
        // memo, returns false, so callers skip rewriting the persisted file.
        return entries to missed
    }

    // Hashes the sorted dirs: for each existing dir, a dir: line with its normalized absolute
    // path, then one rel:sha line per file. The path is part of the input, so identical contents
    // in another location give a different digest. Non-directories add no line, and an empty list
    // gives the SHA-256 of no input.
    fun computeResourceDigest(
      resDirs: List<Path>,
      digestCacheDir: Path? = null,
      contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): String {
        // Must run before dirEntries, so persisted hashes can answer resourceFileSha without
        // rereading files.
        loadPersistedDigests(digestCacheDir)
        val md = MessageDigest.getInstance("SHA-256")
        var anyMissed = false
        // The order comes from the paths as passed in; they are normalized only afterward.
        for (dir in resDirs.sorted()) {
            if (!Files.isDirectory(dir)) continue
            val dirNorm = dir.toAbsolutePath().normalize()
            md.update("dir:$dirNorm\n".toByteArray())
            val (entries, missed) = dirEntries(dirNorm, contentOverrides)
            if (missed) anyMissed = true
            for ((rel, sha) in entries) md.update("$rel:$sha\n".toByteArray())
        }
        // Rewrites the persisted file only when at least one file was freshly hashed.
        if (anyMissed) savePersistedDigests(digestCacheDir)
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Same scheme as computeResourceDigest, but the hash is seeded with pkg and the dirs are
    // sorted after normalizing. Missing dirs are not filtered out: their dir: line still enters
    // the hash, while dirEntries contributes no entries for them.
    internal fun computeSynthDigest(
      pkg: String,
      resDirs: List<Path>,
      digestCacheDir: Path? = null,
      contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): String {
        loadPersistedDigests(digestCacheDir)
        val md = MessageDigest.getInstance("SHA-256")
        md.update((pkg + "\n").toByteArray())
        val normDirs = resDirs.map { it.toAbsolutePath().normalize() }.sorted()
        var anyMissed = false
        for (dir in normDirs) {
            md.update("dir:$dir\n".toByteArray())
            val (entries, missed) = dirEntries(dir, contentOverrides)
            if (missed) anyMissed = true
            for ((rel, sha) in entries) md.update("$rel:$sha\n".toByteArray())
        }
        if (anyMissed) savePersistedDigests(digestCacheDir)
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // Computes the resource digest without a digest cache dir or overrides, then delegates to the
    // string overload.
    internal fun pkgKey(pkg: String, resDirs: List<Path>): String =
      pkgKey(pkg, computeResourceDigest(resDirs))

    // Builds a name that can be used in file names: the sanitized pkg plus the first 16 hex
    // characters of SHA-256 over pkg and the digest. For com.example.app the result is
    // pkg-com.example.app- followed by 16 hex digits. Packages that sanitize to the same text
    // still differ in the hash part.
    internal fun pkgKey(pkg: String, resDigest: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        md.update("$pkg\n$resDigest\n".toByteArray())
        val hash = md.digest().joinToString("") { "%02x".format(it) }.take(16)
        return "pkg-${sanitize(pkg)}-$hash"
    }

    // Returns a jar of R classes for namespace built from resourceDirs, reusing an earlier output
    // when its jar and meta match. The output is named by the sanitized cacheKey plus the first 16
    // hex characters of the resource digest. On a miss it scans, generates R.java, compiles it and
    // writes the jar and then the meta. Throws CancellationException on cancellation or interrupt,
    // and IllegalStateException when compiling fails or produces no classes.
    fun synthesize(
      buildTop: Path,
      workDir: Path,
      cacheKey: String,
      namespace: String,
      resourceDirs: List<Path>,
      cancellation: FastCompileCancellation = FastCompileCancellation.NONE,
      contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): Path {
        // A hit needs both files, a jar larger than an empty zip, and meta text exactly equal to
        // the expected string; any read failure counts as a miss.
        fun isHit(outputJar: Path, metaFile: Path, expectedMeta: String): Boolean {
            if (!Files.isRegularFile(outputJar) || !Files.isRegularFile(metaFile)) return false
            val size = runCatching { Files.size(outputJar) }.getOrDefault(0L)
            if (size <= EMPTY_ZIP_BYTES) return false
            return runCatching { Files.readString(metaFile) }.getOrNull() == expectedMeta
        }

        val normTop = buildTop.toAbsolutePath().normalize()
        val safeMod = sanitize(cacheKey)
        // Relative dirs resolve against buildTop; paths that are not directories at this moment
        // are dropped before hashing, so they leave no trace in the digest or meta.
        val resDirs =
            resourceDirs
                .map { if (it.isAbsolute) it else normTop.resolve(it) }
                .filter { Files.isDirectory(it) }
        val normResDirs = resDirs.map { it.toAbsolutePath().normalize() }.sorted()

        // A blank namespace falls back to one derived from cacheKey, so the generated source
        // always declares a package.
        val pkg = namespace.ifBlank { deriveFallbackNamespace(cacheKey) }
        // workDir doubles as the digest cache dir, so the persisted digest file sits beside the
        // jars.
        val resDigest = computeResourceDigest(resDirs, workDir, contentOverrides)
        val hash = resDigest.take(16)
        val outputJar = workDir.resolve("r-$safeMod-$hash.jar")
        val metaFile = workDir.resolve("r-$safeMod-$hash.meta")
        // The meta holds the package, the full digest and the normalized dirs, so an output that
        // shares the 16-character file name but differs in any of these still misses.
        val expectedMeta = pkg + "\ndigest=" + resDigest + "\n" + normResDirs.joinToString("\n")

        // Lock-free fast path; the check repeats under each lock because another thread or process
        // may finish the same output in the meantime.
        if (isHit(outputJar, metaFile, expectedMeta)) return outputJar
        Files.createDirectories(workDir)

        // Resolving symlinks gives one lock key for different spellings of workDir; when the real
        // path cannot be resolved, the normalized absolute path is used.
        val canonicalWorkDir =
            runCatching { workDir.toRealPath() }.getOrElse { workDir.toAbsolutePath().normalize() }
        val canonicalOutputJar = canonicalWorkDir.resolve(outputJar.fileName)
        val lockKey = canonicalOutputJar.toString()
        // Re-check under the in-process lock and again under the cross-process file lock.
        return withKeyLock(lockKey) {
            if (isHit(outputJar, metaFile, expectedMeta)) return@withKeyLock outputJar

            // One lock file per output name, so builds of different outputs in the same workDir do
            // not block each other across processes; the file is created if missing and left in
            // place.
            val lockFile = canonicalWorkDir.resolve("r-$safeMod-$hash.lock")
            FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
                    channel.lock().use {
                        // This return exits synthesize directly from inside the inline lambdas;
                        // the enclosing use blocks and the finally in withKeyLock still run.
                        if (isHit(outputJar, metaFile, expectedMeta)) return outputJar

                        // Newest mtime of any resource input file, later stamped on the jar;
                        // unreadable times count as 0, and no files at all gives 0, which skips
                        // the stamp.
                        val newestResMtime =
                            resDirs
                                .flatMap { resourceFilesIn(it) }
                                .maxOfOrNull { lastModifiedMillisOrNull(it) ?: 0L } ?: 0L

                        // The check comes after the scan and before any file is created, so a
                        // cancel during scanning leaves nothing behind in workDir.
                        val scanned = scanResources(resDirs, contentOverrides)
                        if (cancellation.isCancelled || Thread.currentThread().isInterrupted)
                            throw CancellationException("R jar synthesis cancelled")

                        // Temp dir inside workDir, deleted in the finally below whether compiling
                        // succeeds, fails or is cancelled.
                        val tempDir = Files.createTempDirectory(workDir, "r-synth-tmp-$safeMod-")
                        try {
                            val javaSource = generateRJava(pkg, scanned)
                            val javaFile = tempDir.resolve("R.java")
                            Files.writeString(javaFile, javaSource)

                            val classesDir = tempDir.resolve("classes")
                            Files.createDirectories(classesDir)

                            // Uses the in-process compiler when the running JVM provides one;
                            // otherwise runs an external javac from HostJdk resolved against the
                            // build top.
                            val compiler = ToolProvider.getSystemJavaCompiler()
                            if (compiler != null) {
                                val errStream = ByteArrayOutputStream()
                                // run takes stdin, stdout and stderr streams, then the arguments;
                                // only stderr is captured, for the error message. -proc:none turns
                                // annotation processing off.
                                val code =
                                    compiler.run(
                                        null,
                                        null,
                                        errStream,
                                        "-d",
                                        classesDir.toString(),
                                        "-proc:none",
                                        javaFile.toString(),
                                    )
                                // Checked again after compiling, so a cancel that arrived during
                                // compilation still stops the jar from being written.
                                if (cancellation.isCancelled || Thread.currentThread().isInterrupted)
                                    throw CancellationException("R jar synthesis cancelled")
                                if (code != 0) {
                                    throw IllegalStateException(
                                        "Failed to compile synthetic R.java for $cacheKey: ${
                                            errStream.toString(
                                                StandardCharsets.UTF_8
                                            )
                                        }"
                                    )
                                }
                            } else {
                                val jdk = HostJdk.resolve(normTop)
                                val result =
                                    ProcessRunner.run(
                                        listOf(
                                            jdk.javacCommand,
                                            "-d",
                                            classesDir.toString(),
                                            "-proc:none",
                                            javaFile.toString(),
                                        ),
                                        env = jdk.env,
                                        cancelled = {
                                            cancellation.isCancelled || Thread.currentThread().isInterrupted
                                        },
                                    )
                                if (cancellation.isCancelled || Thread.currentThread().isInterrupted)
                                    throw CancellationException("R jar synthesis cancelled")
                                if (!result.isSuccess) {
                                    // The message tells a timeout apart from a nonzero exit code
                                    // and adds the tail of the process output.
                                    val why =
                                        if (result.timedOut) "javac timed out"
                                        else "javac exit ${result.exitCode}"
                                    throw IllegalStateException(
                                        "Failed to compile synthetic R.java for $cacheKey " +
                                            "($why): ${result.outputTail()}"
                                    )
                                }
                            }

                            // Collects the compiled class files, R and its nested classes, sorted
                            // by relative path so the jar entry order is the same on every run; a
                            // walk failure gives an empty list, which is reported just below.
                            val classFiles =
                                runCatching {
                                        Files.walk(classesDir).use { s ->
                                            s.filter { it.fileName.toString().endsWith(".class") }.toList()
                                        }
                                    }
                                    .getOrDefault(emptyList())
                                    .sortedBy { classesDir.relativize(it).toString() }
                            if (classFiles.isEmpty()) {
                                throw IllegalStateException(
                                    "Synthetic R.java compiled zero class files for $cacheKey"
                                )
                            }

                            // The meta file is removed before the jar is written and rewritten
                            // after it. isHit needs both, so a failure in between still leaves a
                            // miss, never a jar with stale meta.
                            Files.deleteIfExists(metaFile)
                            // Entry times are fixed at 0, so the same classes give identical jar
                            // contents on every run.
                            writeAtomically(outputJar) { tempJar ->
                                JarOutputStream(Files.newOutputStream(tempJar)).use { jos ->
                                    for (cf in classFiles) {
                                        // Entry names follow the package path with forward
                                        // slashes, e.g. com/example/R$string.class.
                                        val entryName = classesDir.relativize(cf).toString().replace('\\', '/')
                                        val entry = JarEntry(entryName)
                                        entry.time = 0L
                                        jos.putNextEntry(entry)
                                        Files.copy(cf, jos)
                                        jos.closeEntry()
                                    }
                                }
                                // The jar's mtime is set to the newest resource mtime rather than
                                // the build time; a failure to set it is ignored.
                                if (newestResMtime > 0L) {
                                    runCatching { Files.setLastModifiedTime(tempJar, FileTime.fromMillis(newestResMtime)) }
                                }
                            }

                            // Written last, so a jar without matching meta is never taken as a
                            // hit.
                            writeAtomically(metaFile) { Files.writeString(it, expectedMeta) }

                            // Non-local return of the finished jar from synthesize; the finally
                            // below still deletes the temp dir.
                            return outputJar
                        } finally {
                            tempDir.toFile().deleteRecursively()
                        }
                    }
                }
        }
    }

    // Uses the unit's module as the cache key and its namespace, falling back when that is null or
    // blank; cancellation and overrides take their defaults.
    fun synthesize(buildTop: Path, workDir: Path, unit: RenderSourceUnit): Path {
        val module = unit.module
        val namespace = unit.namespace
        val ns = namespace?.takeIf { it.isNotBlank() } ?: deriveFallbackNamespace(module)
        return synthesize(buildTop, workDir, module, ns, unit.resourceDirs)
    }

    // Builds one R jar per package, all from the same resource dirs, and returns their paths in
    // the order of packages. Stale packages are generated together in one javac run under a lock
    // that covers the whole workDir. Each output is named by pkgKey, so its name depends on both
    // the package and the resource digest.
    fun synthesizePackages(
      buildTop: Path,
      workDir: Path,
      packages: List<String>,
      resourceDirs: List<Path>,
      cancellation: FastCompileCancellation = FastCompileCancellation.NONE,
      contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): List<Path> {
        if (packages.isEmpty()) return emptyList()
        val normTop = buildTop.toAbsolutePath().normalize()
        val resDirs =
            resourceDirs
                .map { if (it.isAbsolute) it else normTop.resolve(it) }
                .filter { Files.isDirectory(it) }
        val normResDirs = resDirs.map { it.toAbsolutePath().normalize() }.sorted()
        val resDigest = computeResourceDigest(resDirs, workDir, contentOverrides)

        // Same hit test as in synthesize, but file names come from pkgKey(pkg, resDigest) instead
        // of a cache key.
        fun isHit(pkg: String): Boolean {
            val safeMod = pkgKey(pkg, resDigest)
            val outputJar = workDir.resolve("r-$safeMod.jar")
            val metaFile = workDir.resolve("r-$safeMod.meta")
            val expectedMeta = pkg + "\ndigest=" + resDigest + "\n" + normResDirs.joinToString("\n")
            if (!Files.isRegularFile(outputJar) || !Files.isRegularFile(metaFile)) return false
            val size = runCatching { Files.size(outputJar) }.getOrDefault(0L)
            if (size <= EMPTY_ZIP_BYTES) return false
            return runCatching { Files.readString(metaFile) }.getOrNull() == expectedMeta
        }

        // Lock-free pre-check; when every package hits, no lock is taken and no directory is
        // created.
        val stalePackages = packages.filterNot { isHit(it) }
        if (stalePackages.isNotEmpty()) {
            Files.createDirectories(workDir)
            val canonicalWorkDir =
                runCatching { workDir.toRealPath() }.getOrElse { workDir.toAbsolutePath().normalize() }
            // The in-process key is the workDir itself, so all batches in one workDir run one at a
            // time, whatever packages they need.
            val batchLockKey = canonicalWorkDir.toString()
            // Re-check under the in-process lock and again under the cross-process file lock.
            withKeyLock(batchLockKey) {
                val stillStale = packages.filterNot { isHit(it) }
                if (stillStale.isNotEmpty()) {
                    // A single batch lock file per workDir, separate from the per-output lock
                    // files that synthesize uses.
                    val lockFile = canonicalWorkDir.resolve("r-synth-batch.lock")
                    FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                        .use { channel ->
                            channel.lock().use {
                                // Only packages still stale after the file lock is held are
                                // generated; outputs another process finished meanwhile are left
                                // as they are.
                                val reallyStale = packages.filterNot { isHit(it) }
                                if (reallyStale.isNotEmpty()) {
                                    val newestResMtime =
                                        resDirs
                                            .flatMap { resourceFilesIn(it) }
                                            .maxOfOrNull { lastModifiedMillisOrNull(it) ?: 0L }
                                            ?: 0L
                                    val scanned = scanResources(resDirs, contentOverrides)
                                    if (cancellation.isCancelled || Thread.currentThread().isInterrupted)
                                        throw CancellationException("R jar synthesis cancelled")
                                    val tempDir =
                                        Files.createTempDirectory(workDir, "r-synth-tmp-batch-")
                                    try {
                                        val classesDir = tempDir.resolve("classes")
                                        Files.createDirectories(classesDir)
                                        // Each package's R.java goes under src in its package
                                        // path, e.g. com.example.app becomes
                                        // src/com/example/app/R.java, so the identically named
                                        // source files do not collide.
                                        val javaFileArgs =
                                            reallyStale.map { pkg ->
                                                val pkgDir =
                                                    tempDir
                                                        .resolve("src")
                                                        .resolve(pkg.replace('.', '/'))
                                                Files.createDirectories(pkgDir)
                                                val javaFile = pkgDir.resolve("R.java")
                                                // Every package gets the same scanned names, so the
                                                // generated classes differ only in their package.
                                                Files.writeString(javaFile, generateRJava(pkg, scanned))
                                                javaFile.toString()
                                            }
                                        val compiler = ToolProvider.getSystemJavaCompiler()
                                        if (compiler != null) {
                                            val errStream = ByteArrayOutputStream()
                                            // All sources go to one javac run; the class files
                                            // land under classesDir in per-package directories.
                                            val args =
                                                listOf("-d", classesDir.toString(), "-proc:none") +
                                                    javaFileArgs
                                            val code =
                                                compiler.run(
                                                    null,
                                                    null,
                                                    errStream,
                                                    *args.toTypedArray(),
                                                )
                                            if (cancellation.isCancelled || Thread.currentThread().isInterrupted)
                                                throw CancellationException(
                                                    "R jar synthesis cancelled",
                                                )
                                            if (code != 0) {
                                                throw IllegalStateException(
                                                    "Failed to compile synthetic R.java batch: ${
                                                        errStream.toString(
                                                            StandardCharsets.UTF_8,
                                                        )
                                                    }",
                                                )
                                            }
                                        } else {
                                            val jdk = HostJdk.resolve(normTop)
                                            val cmd =
                                                listOf(
                                                    jdk.javacCommand,
                                                    "-d",
                                                    classesDir.toString(),
                                                    "-proc:none",
                                                ) + javaFileArgs
                                            val result =
                                                ProcessRunner.run(
                                                    cmd,
                                                    env = jdk.env,
                                                    cancelled = {
                                                        cancellation.isCancelled ||
                                                            Thread.currentThread().isInterrupted
                                                    },
                                                )
                                            if (cancellation.isCancelled || Thread.currentThread().isInterrupted)
                                                throw CancellationException(
                                                    "R jar synthesis cancelled",
                                                )
                                            if (!result.isSuccess) {
                                                val why =
                                                    if (result.timedOut) "javac timed out"
                                                    else "javac exit ${result.exitCode}"
                                                throw IllegalStateException(
                                                    "Failed to compile synthetic R.java batch " +
                                                        "($why): ${result.outputTail()}",
                                                )
                                            }
                                        }
                                        // Splits the shared compiler output into one jar per
                                        // package.
                                        for (pkg in reallyStale) {
                                            val safeMod = pkgKey(pkg, resDigest)
                                            val outputJar = workDir.resolve("r-$safeMod.jar")
                                            val metaFile = workDir.resolve("r-$safeMod.meta")
                                            val expectedMeta =
                                                pkg +
                                                    "\ndigest=" +
                                                    resDigest +
                                                    "\n" +
                                                    normResDirs.joinToString("\n")
                                            // Finds this package's classes by turning its dots
                                            // into a directory path under classesDir.
                                            val pkgClassesDir =
                                                classesDir.resolve(pkg.replace('.', '/'))
                                            val classFiles =
                                                if (Files.isDirectory(pkgClassesDir)) {
                                                    runCatching {
                                                            Files.walk(pkgClassesDir).use { s ->
                                                                s.filter { it.fileName.toString().endsWith(".class") }.toList()
                                                            }
                                                        }
                                                        .getOrDefault(emptyList())
                                                        .sortedBy { classesDir.relativize(it).toString() }
                                                } else emptyList()
                                            // A package without class files fails the whole call;
                                            // jars already written for earlier packages in this
                                            // loop stay in place.
                                            if (classFiles.isEmpty())
                                                throw IllegalStateException(
                                                    "Synthetic R.java batch compiled zero class " +
                                                        "files for $pkg",
                                                )
                                            writeAtomically(metaFile) {
                                                Files.writeString(it, expectedMeta)
                                            }
                                            writeAtomically(outputJar) { tempJar ->
                                                JarOutputStream(Files.newOutputStream(tempJar)).use { jos ->
                                                    for (cf in classFiles) {
                                                        val entryName = classesDir.relativize(cf).toString().replace('\\', '/')
                                                        val entry = JarEntry(entryName)
                                                        entry.time = 0L
                                                        jos.putNextEntry(entry)
                                                        Files.copy(cf, jos)
                                                        jos.closeEntry()
                                                    }
                                                }
                                                if (newestResMtime > 0L) {
                                                    runCatching { Files.setLastModifiedTime(tempJar, FileTime.fromMillis(newestResMtime)) }
                                                }
                                            }
                                        }
                                    } finally {
                                        tempDir.toFile().deleteRecursively()
                                    }
                                }
                            }
                        }
                }
            }
        }
        // Returns a path for every requested package, hits included, named by pkgKey with the
        // digest computed at the start.
        return packages.map { workDir.resolve("r-${pkgKey(it, resDigest)}.jar") }
    }

    // True for values folders whose only qualifier is a language with an optional region, or a b+
    // tag, such as values-fr, values-en-rUS, values-es-r419 or values-b+sr+Latn. Such folders are
    // left out by scanResources and findNewResources. values-car matches the pattern but is not
    // treated as a locale, because car is in NON_LOCALE_SHORT_QUALIFIERS.
    internal fun isLocaleOnlyValuesFolder(folderName: String): Boolean {
        if (!LOCALE_VALUES_REGEX.matches(folderName)) return false
        val firstQual = folderName.removePrefix("values-").substringBefore('-')
        return firstQual !in NON_LOCALE_SHORT_QUALIFIERS
    }

    // Returns type/name strings such as string/app_title for names the edited files declare that
    // no existing R jar has as a field. Values XML in non-locale folders contributes all of its
    // value names, styleables included. Other files contribute their file-derived name and any
    // @+id/ ids. Files that are neither on disk nor overridden, and ignored files, are skipped.
    fun findNewResources(
      editedResFiles: List<Path>,
      existingRJars: List<Path>,
      contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): List<String> {
        if (editedResFiles.isEmpty()) return emptyList()
        val editedMap = LinkedHashMap<String, MutableSet<String>>()
        for (file in editedResFiles) {
            val parent = file.parent ?: continue
            val folderName = parent.fileName?.toString() ?: continue
            // The type is the folder name up to the first dash, so layout-land gives layout and
            // drawable-v21 gives drawable.
            val type = folderName.substringBefore('-')
            val isValues = type == "values"
            if (!isScannableResourceFile(file, isValues, contentOverrides)) continue
            if (isValues) {
                if (!isLocaleOnlyValuesFolder(folderName)) {
                    parseValuesXml(file, editedMap, includeStyleable = true, contentOverrides = contentOverrides)
                }
                continue
            }
            val fileName = file.fileName.toString()
            (resourceFieldNameFromFile(fileName))?.let {
                editedMap.computeIfAbsent(type) { HashSet() }.add(it)
            }
            if (fileName.endsWith(".xml", ignoreCase = true)) {
                parseLayoutIds(file, editedMap.computeIfAbsent("id") { HashSet() }, contentOverrides)
            }
        }
        // With no names collected there is nothing to look up, so no jar is read.
        if (editedMap.isEmpty()) return emptyList()

        // Nonexistent jars are dropped and duplicates merged after normalizing, so each jar is
        // read at most once per call.
        val fieldsByJar =
            existingRJars
                .filter { Files.isRegularFile(it) }
                .map { it.toAbsolutePath().normalize() }
                .distinct()
                .map { readRJarFields(it) }

        val newEntries = ArrayList<String>()
            for ((type, names) in editedMap) {
                val safeType = sanitizeIdentifier(type)
                for (name in names) {
                    // A name is new only if no jar's class for that type declares it; a type
                    // absent from every jar makes all of its names new.
                    if (fieldsByJar.none { it[safeType]?.contains(name) == true }) {
                        newEntries.add("$safeType/$name")
                    }
                }
            }
        return newEntries
    }

    // Maps each R$type class name found anywhere in the jar to the field names it declares,
    // merging same-named types from different packages. Results are cached by path, mtime and
    // size, so a rewritten jar is parsed again. A jar whose mtime cannot be read yields an
    // uncached empty map. A failing jar caches whatever was parsed before the failure.
    internal fun readRJarFields(jarPath: Path): Map<String, Set<String>> {
        val norm = jarPath.toAbsolutePath().normalize()
        val mtime = lastModifiedMillisOrNull(norm) ?: return emptyMap()
        val size = runCatching { Files.size(norm) }.getOrDefault(-1L)
        val key = RJarCacheKey(norm, mtime, size)
        rJarFieldsCache[key]?.let { return it }

        val parsed = HashMap<String, MutableSet<String>>()
        runCatching {
            ZipFile(norm.toFile()).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    val name = entry.name
                    val simpleName = name.substringAfterLast('/')
                    if (!simpleName.startsWith("R$") || !simpleName.endsWith(".class")) continue
                    val rType = simpleName.removePrefix("R$").removeSuffix(".class")
                    // An entry named exactly R$.class has no type name and is skipped.
                    if (rType.isEmpty()) continue
                    val fields = parsed.computeIfAbsent(rType) { HashSet() }
                    DataInputStream(zip.getInputStream(entry)).use { dis ->
                        dis.readClassFieldNames(fields)
                    }
                }
            }
        }
        rJarFieldsCache[key] = parsed
        return parsed
    }

    // Reads just enough of a class file to list its field names: the magic number, the version,
    // the constant pool, the class header, the interfaces, then each field's name index, skipping
    // attributes by their length. Only Utf8 constants are kept, stored by pool slot, so name
    // indexes resolve to strings. A wrong magic number or an unknown constant tag returns early
    // without adding anything.
    private fun DataInputStream.readClassFieldNames(fields: MutableSet<String>) {
        if (readInt() != -889275714) return // 0xCAFEBABE
        // Skips the minor and major version.
        readUnsignedShort()
        readUnsignedShort()
        val cpCount = readUnsignedShort()
        val utf8 = arrayOfNulls<String>(cpCount)
        var i = 1
        while (i < cpCount) {
            when (readUnsignedByte()) {
                // readUTF reads a two-byte length followed by modified UTF-8 bytes, the same
                // layout class files use for Utf8 constants.
                1 -> utf8[i++] = readUTF()
                // Integer, Float, field, method and interface-method refs, NameAndType, Dynamic
                // and InvokeDynamic constants each carry four bytes.
                3, 4, 9, 10, 11, 12, 17, 18 -> i++.also { skipBytes(4) }
                // Long and Double constants occupy two constant-pool slots.
                5, 6 -> {
                    skipBytes(8)
                    i += 2
                }
                // Class, String, MethodType, Module and Package constants carry a two-byte index.
                7, 8, 16, 19, 20 -> i++.also { skipBytes(2) }
                // A MethodHandle constant carries a kind byte and a two-byte index.
                15 -> i++.also { skipBytes(3) }
                else -> return
            }
        }
        // Skips access flags, this_class and super_class, two bytes each.
        skipBytes(6)
        val ifaces = readUnsignedShort()
        skipBytes(ifaces * 2)
        val fieldCount = readUnsignedShort()
        // Each field holds access flags, a name index, a descriptor index, then attributes, each a
        // name index plus a four-byte length and a body.
        repeat(fieldCount) {
            skipBytes(2)
            val nameIdx = readUnsignedShort()
            skipBytes(2)
            val attrCount = readUnsignedShort()
            repeat(attrCount) {
                skipBytes(2)
                skipBytes(readInt())
            }
            // An index that is out of range or points to a non-Utf8 slot is dropped instead of
            // failing.
            utf8.getOrNull(nameIdx)?.let(fields::add)
        }
    }

    // Accepts an overridden path even when it is absent on disk; ignored names are rejected, and
    // in values folders only .xml files pass.
    private fun isScannableResourceFile(
        file: Path,
        isValues: Boolean,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): Boolean {
        if (overrideBytesFor(file, contentOverrides) == null && !Files.isRegularFile(file)) return false
        if (isIgnoredResourceEntry(file)) {
            return false
        }
        val fileName = file.fileName.toString()
        return !isValues || fileName.endsWith(".xml", ignoreCase = true)
    }

    // Lists the direct children of subdir that can be scanned, plus overrides whose parent is
    // exactly the normalized subdir, deduplicated and sorted. A listing failure gives no on-disk
    // files, and without overrides the sorted listing is returned as is.
    private fun listScannableFiles(
        subdir: Path,
        isValues: Boolean,
        contentOverrides: Map<Path, ByteArray>,
    ): List<Path> {
        val normSubdir = subdir.toAbsolutePath().normalize()
        val onDisk =
            runCatching {
                    Files.list(subdir).use {
                        it.filter { f -> isScannableResourceFile(f, isValues, contentOverrides) }.toList()
                    }
                }
                .getOrDefault(emptyList())
        if (contentOverrides.isEmpty()) return onDisk.sorted()
        val overridden =
            contentOverrides.keys
                .map { it.toAbsolutePath().normalize() }
                .filter {
                    it.parent == normSubdir &&
                        isScannableResourceFile(it, isValues, contentOverrides)
                }
        return (onDisk + overridden).distinct().sorted()
    }

    // Collects resource names per type across all dirs. Each non-values subfolder adds one name
    // per file under the folder's type, plus @+id/ ids from its XML files. Non-locale values
    // folders add their declared values and styleables. Names from every dir and qualifier merge
    // into sets, so a name defined in several configurations appears once.
    private fun scanResources(
      resDirs: List<Path>,
      contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): ScannedResources {
        val resMap = LinkedHashMap<String, MutableSet<String>>()
        val styleableArrays = LinkedHashMap<String, MutableList<String>>()
        for (resDir in resDirs) {
            if (!Files.isDirectory(resDir)) continue
            val subdirs =
                runCatching { Files.list(resDir).use { it.toList() } }
                    .getOrDefault(emptyList())
                    .sorted()
            for (subdir in subdirs) {
                if (!Files.isDirectory(subdir)) continue
                val folderName = subdir.fileName.toString()
                val type = folderName.substringBefore('-')
                val isValues = type == "values"
                if (isValues) {
                    if (!isLocaleOnlyValuesFolder(folderName)) {
                        for (xmlFile in listScannableFiles(subdir, true, contentOverrides)) {
                            parseValuesXml(xmlFile, resMap, true, styleableArrays, contentOverrides)
                        }
                    }
                    continue
                }
                // The type set is created even when the folder yields no names; generateRJava
                // skips empty types.
                val entries = resMap.computeIfAbsent(type) { HashSet() }
                for (file in listScannableFiles(subdir, false, contentOverrides)) {
                    // e.g. drawable/ic_menu.9.png gives ic_menu and layout/main-view.xml gives
                    // main_view.
                    val fileName = file.fileName.toString()
                    (resourceFieldNameFromFile(fileName))?.let { entries.add(it) }
                    if (fileName.endsWith(".xml", ignoreCase = true)) {
                        parseLayoutIds(file, resMap.computeIfAbsent("id") { HashSet() }, contentOverrides)
                    }
                }
            }
        }
        return ScannedResources(resMap, styleableArrays)
    }

    // Streams a values XML file and records each item directly under the root by its type
    // attribute or, failing that, its element name, folding string-array, typed-array and
    // integer-array into array. With includeStyleable it also records styleables, parent_attr
    // combined fields, attrs declared inside styleables, and enum or flag names as ids. Parse
    // errors are swallowed, keeping whatever was recorded before the failure.
    private fun parseValuesXml(
        xmlFile: Path,
        resMap: MutableMap<String, MutableSet<String>>,
        includeStyleable: Boolean = false,
        styleableArrays: MutableMap<String, MutableList<String>>? = null,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ) {
        // Elements that declare no resource of their own; an item whose type attribute names one
        // of these is skipped too.
        val skippedElements =
            setOf(
                "eat-comment",
                "skip",
                "public",
                "java-symbol",
                "overlayable",
                "macro",
            )
        runCatching {
            openInput(xmlFile, contentOverrides).use { input ->
                val factory = XMLInputFactory.newFactory()
                // DTD support and external entities are switched off, so parsing reads only the
                // file's own content.
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
                val reader = factory.createXMLStreamReader(input)
                // Depth 1 is the root element, depth 2 the resource declarations, depth 3 their
                // children.
                var depth = 0
                var currentStyleable: String? = null
                var inAttr = false

                while (reader.hasNext()) {
                    when (reader.next()) {
                        XMLStreamConstants.START_ELEMENT -> {
                            depth++
                            if (depth == 2) {
                                // Each new top-level item clears the styleable and attr state left
                                // by the previous one.
                                currentStyleable = null
                                inAttr = false
                                val localName = reader.localName
                                if (localName != "resources" && localName !in skippedElements) {
                                    val nameAttr = reader.getAttributeValue(null, "name")
                                    val typeAttr = reader.getAttributeValue(null, "type")
                                    val rawType = typeAttr ?: localName
                                    if (rawType !in skippedElements) {
                                        // declare-styleable is recorded only when includeStyleable
                                        // is set, and a name with an android: prefix is never
                                        // recorded as a declaration.
                                        if (rawType == "declare-styleable") {
                                            if (includeStyleable &&
                                                !nameAttr.isNullOrBlank() &&
                                                !nameAttr.startsWith("android:")
                                            ) {
                                                val sanitized = sanitizeIdentifier(nameAttr)
                                                if (sanitized.isValidJavaIdentifier()) {
                                                    currentStyleable = sanitized
                                                    resMap.computeIfAbsent("styleable") { HashSet() }.add(sanitized)
                                                    styleableArrays?.computeIfAbsent(sanitized) { ArrayList() }
                                                }
                                            }
                                        } else if (rawType == "attr") {
                                            // A top-level attr sets inAttr, so its enum or flag
                                            // children at depth 3 become ids.
                                            inAttr = true
                                            val effectiveType =
                                                when (rawType) {
                                                    "string-array", "typed-array", "integer-array" -> "array"
                                                    else -> rawType
                                                }
                                            if (!nameAttr.isNullOrBlank() && !nameAttr.startsWith("android:")) {
                                                val sanitized = sanitizeIdentifier(nameAttr)
                                                if (sanitized.isValidJavaIdentifier()) {
                                                    resMap.computeIfAbsent(effectiveType) { HashSet() }.add(sanitized)
                                                }
                                            }
                                        } else {
                                            val effectiveType =
                                                when (rawType) {
                                                    "string-array", "typed-array", "integer-array" -> "array"
                                                    else -> rawType
                                                }
                                            if (!nameAttr.isNullOrBlank() && !nameAttr.startsWith("android:")) {
                                                val sanitized = sanitizeIdentifier(nameAttr)
                                                if (sanitized.isValidJavaIdentifier()) {
                                                    resMap.computeIfAbsent(effectiveType) { HashSet() }.add(sanitized)
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (depth == 3 && includeStyleable) {
                                val localName = reader.localName
                                if (currentStyleable != null && localName == "attr") {
                                    inAttr = true
                                    val attrName = reader.getAttributeValue(null, "name")
                                    if (!attrName.isNullOrBlank()) {
                                        val sanitizedAttr = sanitizeIdentifier(attrName)
                                        // Parent and attr are joined with an underscore, e.g.
                                        // MyView with android:textColor gives
                                        // MyView_android_textColor, while the plain attr set
                                        // leaves android: names out.
                                        val combined = "${currentStyleable}_$sanitizedAttr"
                                        if (combined.isValidJavaIdentifier()) {
                                            resMap.computeIfAbsent("styleable") { HashSet() }.add(combined)
                                            // Keeps declaration order without duplicates;
                                            // generateRJava uses each position as that field's
                                            // index.
                                            styleableArrays?.computeIfAbsent(currentStyleable) { ArrayList() }?.let { children ->
                                                if (combined !in children) children.add(combined)
                                            }
                                        }
                                        if (!attrName.startsWith("android:") && sanitizedAttr.isValidJavaIdentifier()) {
                                            resMap.computeIfAbsent("attr") { HashSet() }.add(sanitizedAttr)
                                        }
                                    }
                                } else if (inAttr && (localName == "enum" || localName == "flag")) {
                                    // Enum or flag elements directly under a top-level attr sit at
                                    // depth 3; their names become ids.
                                    val enumName = reader.getAttributeValue(null, "name")
                                    if (!enumName.isNullOrBlank()) {
                                        val sanitized = sanitizeIdentifier(enumName)
                                        if (sanitized.isValidJavaIdentifier()) {
                                            resMap.computeIfAbsent("id") { HashSet() }.add(sanitized)
                                        }
                                    }
                                }
                            } else if (depth == 4 && includeStyleable && inAttr) {
                                // Enum or flag elements nested in an attr inside a styleable sit
                                // at depth 4.
                                val localName = reader.localName
                                if (localName == "enum" || localName == "flag") {
                                    val enumName = reader.getAttributeValue(null, "name")
                                    if (!enumName.isNullOrBlank()) {
                                        val sanitized = sanitizeIdentifier(enumName)
                                        if (sanitized.isValidJavaIdentifier()) {
                                            resMap.computeIfAbsent("id") { HashSet() }.add(sanitized)
                                        }
                                    }
                                }
                            }
                        }
                        // Leaving a top-level item clears all styleable state; leaving an attr
                        // inside a styleable clears only inAttr, so later sibling attrs keep their
                        // parent.
                        XMLStreamConstants.END_ELEMENT -> {
                            if (depth == 2) {
                                currentStyleable = null
                                inAttr = false
                            } else if (depth == 3 && currentStyleable != null) {
                                inAttr = false
                            }
                            depth--
                        }
                    }
                }
            }
        }
    }

    // Adds every @+id/ name found in any attribute of any element, e.g. android:id="@+id/btn.ok"
    // adds btn_ok; references written @id/ without the plus are not counted. A parse error keeps
    // the ids found so far.
    private fun parseLayoutIds(
        layoutFile: Path,
        idSet: MutableSet<String>,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ) {
        runCatching {
            openInput(layoutFile, contentOverrides).use { input ->
                val factory = XMLInputFactory.newFactory()
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
                val reader = factory.createXMLStreamReader(input)

                while (reader.hasNext()) {
                    val event = reader.next()
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        val attributeCount = reader.attributeCount
                        for (i in 0 until attributeCount) {
                            val attrValue = reader.getAttributeValue(i)
                            if (attrValue != null && attrValue.startsWith("@+id/")) {
                                val idName = attrValue.removePrefix("@+id/").trim()
                                if (idName.isNotBlank()) {
                                    val sanitized = sanitizeIdentifier(idName)
                                    if (sanitized.isValidJavaIdentifier()) {
                                        idSet.add(sanitized)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Emits Java source for a final R class in packageName, with one nested class per type in
    // sorted order. Ordinary types get int fields with synthetic ids. styleable gets an int[] per
    // parent, an int index per child and 0 for other names. Types with no valid names are omitted,
    // and typeIndex advances only when a class is emitted.
    private fun generateRJava(packageName: String, scanned: ScannedResources): String {
        val sb = StringBuilder()
        sb.append("package ").append(packageName).append(";\n\n")
        sb.append("public final class R {\n")
        sb.append("  private R() {}\n\n")

        // styleable is added whenever any styleable parent exists, even without a names entry.
        val allTypes =
            (scanned.entriesByType.keys + if (scanned.styleableArrays.isNotEmpty()) setOf("styleable") else emptySet())
                .toSortedSet()

        var typeIndex = 1
        for (type in allTypes) {
            val names = scanned.entriesByType[type] ?: emptySet()
            if (type == "styleable") {
                val styleableParents = scanned.styleableArrays.toSortedMap()
                if (styleableParents.isEmpty() && names.isEmpty()) continue
                sb.append("  public static final class styleable {\n")
                sb.append("    private styleable() {}\n")

                val emittedFields = HashSet<String>()
                for ((parentName, childNames) in styleableParents) {
                    if (parentName.isValidJavaIdentifier() && emittedFields.add(parentName)) {
                        // Array elements count up from 0x7f010000 by position, e.g. three children
                        // give 0x7f010000, 0x7f010001 and 0x7f010002.
                        val elems = (0 until childNames.size).joinToString(", ") { "0x${Integer.toHexString(0x7f010000 + it)}" }
                        if (elems.isEmpty()) {
                            sb.append("    public static int[] ").append(parentName).append(" = {};\n")
                        } else {
                            sb.append("    public static int[] ").append(parentName).append(" = { ").append(elems).append(" };\n")
                        }
                    }
                }

                for ((_, childNames) in styleableParents) {
                    for ((idx, combinedName) in childNames.withIndex()) {
                        // A child's value is its position in its parent's array, so a child at
                        // index 1 is set to 1; emittedFields skips a name already emitted as an
                        // array or an earlier child.
                        if (combinedName.isValidJavaIdentifier() && emittedFields.add(combinedName)) {
                            sb.append(INT_FIELD_PREFIX).append(combinedName).append(" = ").append(idx).append(";\n")
                        }
                    }
                }

                // Parent and combined names emitted above are skipped by emittedFields; any other
                // styleable name gets 0.
                for (name in names.sorted()) {
                    if (name.isValidJavaIdentifier() && emittedFields.add(name)) {
                        sb.append(INT_FIELD_PREFIX).append(name).append(" = 0;\n")
                    }
                }
                sb.append("  }\n\n")
                typeIndex++
            } else if (names.isNotEmpty()) {
                val safeType = sanitizeIdentifier(type)
                if (safeType.isValidJavaIdentifier()) {
                    sb.append("  public static final class ").append(safeType).append(" {\n")
                    sb.append("    private ").append(safeType).append("() {}\n")
                    // entryIndex starts at 1 and counts only emitted names; with typeIndex 2, the
                    // third valid name gets 0x7f000000 or 0x20000 or 3, which is 0x7f020003.
                    var entryIndex = 1
                    for (name in names.sorted()) {
                        if (name.isValidJavaIdentifier()) {
                            // Synthetic id layout: 0x7f package, type index byte, entry index short.
                            val resId = 0x7f000000 or ((typeIndex and 0xff) shl 16) or (entryIndex and 0xffff)
                            sb.append(INT_FIELD_PREFIX).append(name).append(" = 0x").append(Integer.toHexString(resId)).append(";\n")
                            entryIndex++
                        }
                    }
                    sb.append("  }\n\n")
                    typeIndex++
                }
            }
        }

        sb.append("}\n")
        return sb.toString()
    }

    // Rejects empty strings, names starting with a digit, keywords, and the literals true, false
    // and null.
    private fun String.isValidJavaIdentifier(): Boolean = SourceVersion.isIdentifier(this) && !SourceVersion.isKeyword(this)

    // Maps dot, dash and colon to underscore, e.g. android:text-size becomes android_text_size;
    // other characters pass through and are checked later by isValidJavaIdentifier.
    private fun sanitizeIdentifier(name: String): String = name.replace('.', '_').replace('-', '_').replace(':', '_')

    // Keeps letters, digits, dot, underscore and dash and turns every other character into an
    // underscore, e.g. //foo:bar becomes __foo_bar, for use in output file names.
    fun sanitize(module: String): String = module.replace(Regex("[^A-Za-z0-9._-]"), "_")

    // First qualifiers that match the locale pattern but are not treated as locales by
    // isLocaleOnlyValuesFolder.
    private val NON_LOCALE_SHORT_QUALIFIERS = setOf("car")

    // Matches values- followed either by a b+ tag with plus-separated parts, or by a two- or
    // three-letter lowercase language with an optional -r region of two capitals or three digits.
    private val LOCALE_VALUES_REGEX =
        Regex("^values-(?:b\\+[a-zA-Z0-9]+(?:\\+[a-zA-Z0-9]+)*|[a-z]{2,3}(?:-r(?:[A-Z]{2}|[0-9]{3}))?)$")

    // Access-ordered LinkedHashMap (the true constructor argument), so removeEldestEntry drops the
    // least recently used entry; wrapped in a synchronized map for concurrent callers.
    private val rJarFieldsCache: MutableMap<RJarCacheKey, Map<String, Set<String>>> =
        Collections.synchronizedMap(
            object : LinkedHashMap<RJarCacheKey, Map<String, Set<String>>>(32, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<RJarCacheKey, Map<String, Set<String>>>?): Boolean = size > MAX_RJAR_CACHE_ENTRIES
            },
        )

    // Same LRU scheme, keyed by absolute file path; it also supplies the snapshot that
    // savePersistedDigests writes.
    private val fileDigestCache: MutableMap<Path, ResourceFileDigest> =
        Collections.synchronizedMap(
            object : LinkedHashMap<Path, ResourceFileDigest>(128, 0.75f, true) {
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Path, ResourceFileDigest>?): Boolean = size > MAX_FILE_DIGEST_CACHE_ENTRIES
            },
        )

    // Same LRU scheme, keyed by normalized resource dir.
    private val dirDigestCache: MutableMap<Path, CachedDirDigest> =
        Collections.synchronizedMap(
            object : LinkedHashMap<Path, CachedDirDigest>(64, 0.75f, true) {
                override fun removeEldestEntry(
                    eldest: MutableMap.MutableEntry<Path, CachedDirDigest>?,
                ): Boolean = size > MAX_DIR_DIGEST_CACHE_ENTRIES
            },
        )

    // One file's hex sha, valid while its size and mtime in milliseconds still match.
    private data class ResourceFileDigest(
        val size: Long,
        val mtime: Long,
        val sha: String,
    )

    // Size and mtime only; dirEntries compares lists of these to detect any change in a dir.
    private data class ResourceFileStamp(
        val size: Long,
        val mtime: Long,
    )

    // stamps and entries are parallel lists in the same sorted file order, stored only for dirs
    // where every file was read.
    private data class CachedDirDigest(
        val stamps: List<Pair<String, ResourceFileStamp>>,
        val entries: List<Pair<String, String>>,
    )

    // Includes mtime and size, so a jar replaced in place gets a new key; old keys age out of the
    // LRU.
    private data class RJarCacheKey(val path: Path, val mtime: Long, val size: Long)

    // entriesByType maps each type to its names; styleableArrays maps each styleable parent to its
    // ordered combined child names.
    internal data class ScannedResources(val entriesByType: Map<String, Set<String>>, val styleableArrays: Map<String, List<String>>)

    // Strips the extension, treating .9.png and .9.xml as one extension, so icon.9.png gives icon.
    // A name that is blank or not a valid Java identifier after sanitizing gives null: 1icon.png
    // is rejected, and .png leaves a blank name.
    private fun resourceFieldNameFromFile(fileName: String): String? {
        val rawName =
            when {
                fileName.endsWith(".9.png", ignoreCase = true) -> fileName.dropLast(".9.png".length)
                fileName.endsWith(".9.xml", ignoreCase = true) -> fileName.dropLast(".9.xml".length)
                else -> fileName.substringBeforeLast('.')
            }
        if (rawName.isBlank()) return null
        val sanitized = sanitizeIdentifier(rawName)
        return sanitized.takeIf { it.isValidJavaIdentifier() }
    }
}
