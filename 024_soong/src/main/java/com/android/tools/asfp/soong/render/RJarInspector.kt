package com.android.tools.asfp.soong.render

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedHashMap
import java.util.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.Opcodes

/**
 * Detects whether a compiled `R.jar` contains final (const-like) fields.
 *
 * Scans the compiled R classes and returns `true` iff at least one
 * `static final int` field is present; `int` fields that are `ACC_STATIC`
 * but not `ACC_FINAL` are reported as `false`.
 *
 * Results are cached by path, mtime and size, so an unchanged JAR is
 * normally scanned only once.
 */
object RJarInspector {
    /** Returns true if the R.jar declares `static final int` fields; false otherwise. */
    fun hasFinalFields(rJar: Path): Boolean {
        val abs = rJar.toAbsolutePath().normalize()
        val mtime =
            try {
                Files.getLastModifiedTime(abs).toMillis()
            } catch (e: Exception) {
                return false
            }
        val size = runCatching { Files.size(abs) }.getOrDefault(-1L)
        // Zero-length or unsizable files report false and are not cached.
        if (size <= 0) return false
        // A rewritten jar with a new mtime or size gets a fresh key; the stale entry stays until
        // evicted.
        val key = CacheKey(abs, mtime, size)
        // Get and put are separate locked calls; two threads may both scan the same jar and store
        // the same result.
        finalFieldsCache[key]?.let { return it }
        val result = inspectHasFinalFields(abs)
        finalFieldsCache[key] = result
        return result
    }

    private data class CacheKey(
        val path: Path,
        val mtimeMillis: Long,
        val size: Long,
    )

    /** Bounded LRU (access order) so the cache can't grow without limit. */
    private const val MAX_CACHE_ENTRIES = 512
    private val finalFieldsCache =
        Collections.synchronizedMap(
            object : LinkedHashMap<CacheKey, Boolean>(64, 0.75f, true) {
                // Returning true once size reaches 513 evicts the eldest, capping entries at 512.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<CacheKey, Boolean>): Boolean = size > MAX_CACHE_ENTRIES
            },
        )

    /**
     * Any failure opening the zip or parsing a class yields false.
     */
    private fun inspectHasFinalFields(abs: Path): Boolean =
        runCatching {
            ZipFile(abs.toFile()).use { zip ->
                val entries = zip.entries()
                while (entries.hasMoreElements()) {
                    val e = entries.nextElement()
                    val n = e.name
                    // Match top-level R.class and per-resource-type R$ subclasses.
                    val base = n.substringAfterLast('/')
                    if ((base == "R.class" || base.startsWith("R$")) && base.endsWith(".class")) {
                        val bytes = zip.getInputStream(e).use { it.readBytes() }
                        var sawFinal = false
                        val reader = ClassReader(bytes)
                        // Code, debug info and frames are skipped since only field declarations
                        // are read.
                        reader.accept(
                            object : ClassVisitor(Opcodes.ASM9) {
                                override fun visitField(
                                    access: Int,
                                    name: String?,
                                    descriptor: String?,
                                    signature: String?,
                                    value: Any?,
                                ): FieldVisitor? {
                                    // Only the "I" descriptor counts; int[] fields ("[I") are
                                    // ignored.
                                    if (descriptor == "I" &&
                                        access and Opcodes.ACC_STATIC != 0 &&
                                        access and Opcodes.ACC_FINAL != 0
                                    ) {
                                        sawFinal = true
                                    }
                                    return null
                                }
                            },
                            ClassReader.SKIP_CODE or ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES,
                        )
                        if (sawFinal) return@use true
                    }
                }
                false
            }
        }.getOrDefault(false)
}
