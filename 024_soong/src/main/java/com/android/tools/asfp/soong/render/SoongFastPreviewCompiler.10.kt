package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantLock
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

object SoongFastPreviewCompiler {

    /**
     * The Kotlin module name plus the ordered .R.jar list used for a compile.
     */
    data class CompileContract(
        val kotlinModuleName: String,
        val orderedRJars: List<Path>,
    )

    private sealed interface UnitPluginResolution {
        data class Resolved(val plugins: ResolvedUnitPlugins) : UnitPluginResolution
        data class Missing(val failure: FastCompileResult.NeedsFullBuild) : UnitPluginResolution
    }

    private data class ResolvedUnitPlugins(
        val pluginJars: List<Path>,
        val hasCompose: Boolean,
    )

    // A lock shared per key, with a count of the threads waiting on it.
    internal class JvmKeyLock { val lock: ReentrantLock = ReentrantLock(); var waiters: Int = 0 }
    internal class Acquired<T>(val value: T)

    /**
     * For example, "META-INF/app.kotlin_module" gives "app".
     */
    internal fun stripKotlinModuleName(it: String) =
        it.removePrefix("META-INF/").removeSuffix(".kotlin_module")

    /**
     * Writes the regular files under [stagingDir] into [tempJar], sorted by their relative path
     * and with every entry time set to 0, so the jar bytes depend only on the staged content.
     *
     * The jar's mtime is then forced strictly greater than [previousMtime] (ms).
     */
    private fun packageClassesToJar(previousMtime: Long, stagingDir: Path, tempJar: Path) {
        JarOutputStream(Files.newOutputStream(tempJar)).use { jos ->
            val files = if (!Files.isDirectory(stagingDir)) emptyList() else runCatching {
                Files.walk(stagingDir).use { stream ->
                    stream.filter { Files.isRegularFile(it) }
                        .toList()
                }
            }.getOrDefault(emptyList()).sortedBy { stagingDir.relativize(it).toString() }
            for (f in files) {
                val rel = stagingDir.relativize(f).toString().replace('\\', '/')
                // A zero entry time keeps equal staged content yielding identical jar bytes.
                jos.putNextEntry(JarEntry(rel).apply { time = 0L })
                Files.copy(f, jos)
                jos.closeEntry()
            }
        }
        // Keep the jar's mtime strictly after previousMtime. Only touch it when it didn't already
        // advance.
        val newMtime = lastModifiedMillisOrNull(tempJar) ?: 0L
        /**
         * A missing or unreadable mtime counts as 0, so the time is then set to previousMtime + 1.
         * A failure to set it is ignored.
         */
        if (newMtime <= previousMtime) {
            runCatching { Files.setLastModifiedTime(tempJar, FileTime.fromMillis(previousMtime + 1)) }
        }
    }

    private data class OrderedRJars(
        val front: LinkedHashSet<Path>,
        val trailingPlanRJars: LinkedHashSet<Path>,
    ) {
        /**
         * Front jars come before trailing ones, and duplicates are dropped. The fallback is used
         * only when both sets are empty, and only its existing regular files are kept.
         */
        fun all(fallback: List<Path>): List<Path> =
            (front + trailingPlanRJars).ifEmpty { fallback.filter { Files.isRegularFile(it) } }.distinct()
    }

    data class ResolvedBootClasspath(
        val bootClasspath: LinkedHashSet<Path>,
        val missingRequiredModules: List<String>,
    )

    internal fun isNotBlankName(it: String) = it.isNotBlank()

    private fun isComposeJar(p: Path): Boolean {
        val n = p.toString().lowercase()
        /**
         * This matches any path containing "compose", in any case, unless it also contains
         * "embeddable".
         */
        return (n.contains("compose-compiler") || n.contains("compose")) && !n.contains("embeddable")
    }

    private fun resolveAgainstTop(normTop: Path, it: Path): Path = resolve(normTop, it)

    /**
     * Gives two lowercase hex digits per byte, e.g. -1 gives "ff".
     */
    private fun fingerprintHex(b: Byte): CharSequence = "%02x".format(b)

    private fun srcJarHex(b: Byte): CharSequence = "%02x".format(b)

    private fun javacArgString(it: Path) = it.toString()

}
