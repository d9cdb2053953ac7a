package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * Extracts Android resource zip files into a content-addressed store
 * and reuses the extracted directory on subsequent calls while the
 * zip content is unchanged.
 *
 * The cache is shared across workers via the underlying
 * [ContentAddressedStore]; consumers only need to resolve the
 * published symlink.
 */
class ResourceZipExtractor(
        val store: ContentAddressedStore,
        val baseCacheDir: Path? = null,
) {

    /**
     * Keyed by the normalized absolute zip path, and per process only. The stored sha is the zip
     * hash when it was extracted, and a null casEntry means the zip held no resource entries.
     */
    private val memoryCache = ConcurrentHashMap<Path, CachedEntry>()

    /** Convenience constructor creating a `res-zips` store under [cacheRoot]. */
    constructor(
            cacheRoot: Path
    ) : this(
            store = ContentAddressedStore.forKind(cacheRoot, "res-zips"),
            baseCacheDir = cacheRoot,
    )

    /**
     * Returns the store's symlinks directory, or its CAS root when it has none.
     */
    val cacheRoot: Path
        get() = store.symlinksDir ?: store.casRoot

    /**
     * Returns the public per-zip symlink path. The symlink target is the live extracted
     * CAS directory.
     */
    fun publishedResDir(zipPath: Path): Path {
        return checkNotNull(store.publishedSymlink(zipPath)) {
            "ResourceZipExtractor.publishedResDir requires a ContentAddressedStore " +
                    "configured with symlinksDir"
        }
    }

    /**
     * Extracts `zipPath` into the cache (or returns the existing extraction dir if already
     * cached and the zip content has not changed).
     *
     * Returns the extracted directory path on success, or null if
     * the zip is not a regular file or contains no resource entries.
     *
     * @param cancellationCheck Optional callback invoked before the work starts and for each
     * zip entry to support cancellation. Defaults to a no-op.
     */
    fun extract(zipPath: Path, cancellationCheck: () -> Unit = {}): Path? {
        cancellationCheck()
        // Normalizing lets different spellings of one zip share a single memory entry and store
        // key.
        val normalized = zipPath.toAbsolutePath().normalize()
        if (!Files.isRegularFile(normalized)) {
            // Dropping the entry means a zip that comes back is hashed and checked again instead
            // of reusing an old result.
            memoryCache.remove(normalized)
            return null
        }

        // The hash is taken on every call, and a cached entry is reused only when it matches. A
        // content change therefore invalidates the entry even if the path is unchanged.
        val sha = store.getOrComputeSha256(normalized)

        memoryCache[normalized]?.let { cached ->
            val cache = cached.casEntry
            if (cached.sha == sha) {
                val publishedLink = store.publishedSymlink(normalized)
                if (cache == null) {
                    if (Files.isRegularFile(
                                    store.casRoot.resolve(sha).resolve(".done")
                            )
                    ) {
                        // We previously concluded this zip has no usable
                        // entries and removed its published symlink. While
                        // the symlink is still absent the result holds;
                        // otherwise fall through and re-check.
                        if (publishedLink == null || !Files.exists(
                                        publishedLink,
                                        LinkOption.NOFOLLOW_LINKS
                                )
                        ) {
                            return null
                        }
                    }
                } else if (Files.isRegularFile(cache.resolve(".done"))) {
                    // With no symlinks directory there is no link to check, so the `.done` marker
                    // alone confirms the entry.
                    if (publishedLink == null) {
                        return cache
                    }
                    // Validate the symlink still points at this entry.
                    if (Files.isSymbolicLink(publishedLink)) {
                        // If the link cannot be read, this gives null and the comparison fails. A
                        // relative target also fails the comparison. Either way control falls
                        // through to getOrPut.
                        val target = runCatching { Files.readSymbolicLink(publishedLink) }
                                .getOrNull()
                        if (target == cache.toAbsolutePath().normalize()) {
                            return cache
                        }
                    }
                }
            }
        }

        val entry = store.getOrPut(normalized) { src, target ->
            extractZip(src, target, cancellationCheck)
        }

        // Empty extractions (zip with no resource entries) have nothing
        // to reference. Delete the published symlink and remember the
        // negative result so we don't redo the work in this process.
        val cacheEntry = entry.casEntry
        // The `.done` marker on its own does not count as content.
        val hasContent = Files.list(cacheEntry).use { entries ->
            entries.anyMatch { it.fileName.toString() != ".done" }
        }
        if (!hasContent) {
            // Removing the link keeps the negative result above valid. If the link reappears, the
            // next call checks the zip again.
            store.publishedSymlink(normalized)?.let { Files.deleteIfExists(it) }
            memoryCache[normalized] = CachedEntry(sha = sha, casEntry = null)
            return null
        }

        memoryCache[normalized] = CachedEntry(sha = sha, casEntry = cacheEntry)
        return cacheEntry
    }

    /**
     * Copies resource entries from the source zip into the target
     * directory, stripping any `res/` prefix.
     */
    private fun extractZip(zipPath: Path, targetDir: Path, cancellationCheck: () -> Unit) {
        val normalizedTarget = targetDir.toAbsolutePath().normalize()

        ZipFile(zipPath.toFile()).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                cancellationCheck()
                val entry = entries.nextElement()
                val rawPath = entry.name

                // Strip the conventional `res/` prefix so that relative
                // paths start at the resource type folder.
                // We only strip the exact `res/` prefix at the root to avoid destroying actual
                // resource files that might be in a nested directory named "res" (e.g.,
                // "values/res/strings.xml").
                val relPath = when {
                    // For example, "res/values/strings.xml" becomes "values/strings.xml". Entry
                    // names with a leading slash are also handled.
                    rawPath.startsWith("res/") -> rawPath.removePrefix("res/")
                    rawPath.startsWith("/res/") -> rawPath.removePrefix("/res/")
                    else -> rawPath
                }

                // The bare "res/" entry becomes empty and is skipped. Root files such as
                // "AndroidManifest.xml" fail the folder check.
                if (relPath.isEmpty()
                        || !isValidResourceTypeFolder(relPath)
                ) {
                    continue
                }

                val outputFile = normalizedTarget.resolve(relPath).normalize()
                // A name like "values/../../x" passes the folder check but normalizes outside the
                // target, so it is skipped. Nothing is written outside targetDir.
                if (!outputFile.startsWith(normalizedTarget)) {
                    continue
                }

                if (entry.isDirectory) {
                    Files.createDirectories(outputFile)
                } else {
                    // Zips need not list directory entries, so the parent is created here.
                    outputFile.parent?.let { Files.createDirectories(it) }
                    // If two entries have the same name, the later one overwrites the earlier one.
                    zip.getInputStream(entry).use { input ->
                        Files.copy(input, outputFile, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }

    private fun isValidResourceTypeFolder(relPath: String): Boolean {
        val firstComponent = relPath.substringBefore('/')
        // For example, "drawable-hdpi" gives "drawable" and "values-night-v31" gives "values".
        val folderType = firstComponent.substringBefore('-')
        return folderType in VALID_RESOURCE_FOLDER_TYPES
    }

    private data class CachedEntry(val sha: String, val casEntry: Path?)

    companion object {
        /**
         * The set of valid Android resource top-level folder type
         * identifiers, per Android resource naming conventions.
         * Any zip entry whose first path component (before the first
         * '-') is not in this set is skipped.
         */
        private val VALID_RESOURCE_FOLDER_TYPES = setOf(
                "anim", "animator", "color", "drawable", "font", "interpolator",
                "layout", "menu", "mipmap", "navigation", "raw", "transition",
                "values", "xml",
        )
    }
}
