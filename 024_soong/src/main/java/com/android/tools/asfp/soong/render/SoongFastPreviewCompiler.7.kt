package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.graph.ArtifactClassifier
import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.io.path.createDirectories
import kotlin.io.path.isRegularFile

object SoongFastPreviewCompiler {
    /** Kotlin compiler plugin ids whose `plugin:` options are rejected. */
    private val BLOCKED_KOTLINC_PLUGIN_IDS: Set<String> = emptySet()

    /**
     * Wraps the result so that a block returning null stays distinct from a lock that was not
     * acquired.
     */
    internal class Acquired<T>(val value: T)

    internal class JvmKeyLock {
        val lock = ReentrantLock()
        var waiters = 0
    }

    private val jvmLocks = ConcurrentHashMap<String, JvmKeyLock>()

    private fun resolveUnitPlugins(
        normTop: Path,
        plan: RenderPlan,
        unit: RenderSourceUnit,
    ): UnitPluginResolution {
        val resolvedJars = mutableSetOf<Path>()
        val composeDeclared = unit.kotlinPluginJars.filter { isComposePluginJar(it) }
        val needsCompose = unit.usesCompose || composeDeclared.isNotEmpty()
        if (needsCompose) {
            // The declared Compose jars and their fallbacks are tried together as candidates.
            val composeFallbacks = composeDeclared.flatMap { unit.kotlinPluginFallbacks[it].orEmpty() }
            val composeJar = resolveComposePlugin(normTop, composeDeclared + composeFallbacks)
            if (composeJar == null) {
                val composeProducer = (composeDeclared + composeFallbacks)
                    .firstNotNullOfOrNull { ArtifactClassifier.parse(it.toString())?.producer }
                return UnitPluginResolution.Missing(
                    FastCompileResult.NeedsFullBuild(
                        listOfNotNull(
                            composeProducer,
                            unit.module,
                            plan.module,
                        ).distinct(),
                        "Compose compiler plugin not found under $normTop (${unit.module} uses Compose); build with m.",
                        NeedsFullBuildKind.COMPOSE_PLUGIN_UNAVAILABLE,
                    ),
                )
            }
            resolvedJars.add(composeJar)
        }
        for (pluginPath in unit.kotlinPluginJars) {
            // The Compose jar was already handled above, and strict-deps jars are never passed on.
            if (isStrictDepsPluginJar(pluginPath) || isComposePluginJar(pluginPath)) {
                continue
            }
            val path = resolve(normTop, pluginPath)
            if (path.isRegularFile()) {
                resolvedJars.add(path)
                continue
            }
            // Every fallback that exists is added, not only the first one.
            val fallbackJars = unit.kotlinPluginFallbacks[pluginPath].orEmpty()
                .map { resolve(normTop, it) }
                .filter { it.isRegularFile() }
            if (fallbackJars.isNotEmpty()) {
                resolvedJars.addAll(fallbackJars)
                continue
            }
            val prebuilt = resolvePrebuiltKotlinPlugin(normTop, pluginPath)
            if (prebuilt != null) {
                resolvedJars.add(prebuilt)
                continue
            }
            val pluginProducer = ArtifactClassifier.parse(pluginPath.toString())?.producer
            // The first plugin that cannot be resolved stops the search.
            return UnitPluginResolution.Missing(
                FastCompileResult.NeedsFullBuild(
                    listOfNotNull(
                        pluginProducer,
                        unit.module,
                        plan.module,
                    ).distinct(),
                    "Kotlin compiler plugin not found for ${unit.module}: $pluginPath; build with m.",
                    NeedsFullBuildKind.PLUGIN_UNAVAILABLE,
                ),
            )
        }
        // The set removes duplicate jars and keeps them in insertion order.
        return UnitPluginResolution.Resolved(ResolvedUnitPlugins(resolvedJars.toList(), needsCompose))
    }

    private fun lockKey(lockFile: Path): Path {
        val abs = lockFile.toAbsolutePath().normalize()
        abs.parent.createDirectories()
        // The parent's real path is used so that different spellings or symlinks of one file share
        // a key. The parent must exist before toRealPath, and the absolute path is used if that
        // call fails.
        return runCatching { abs.parent.toRealPath().resolve(abs.fileName) }.getOrElse { abs }
    }

    fun <T> withModuleLock(lockFile: Path, block: () -> T): T =
        lockImpl(lockFile, Long.MAX_VALUE, FastCompileCancellation.NONE, block)!!.value

    /**
     * Returns null when the lock cannot be acquired before [timeoutMs].
     */
    fun <T> tryWithModuleLock(
        lockFile: Path,
        timeoutMs: Long,
        cancellation: FastCompileCancellation,
        block: () -> T,
    ): T? = lockImpl(lockFile, timeoutMs, cancellation, block)?.value

    /**
     * Runs [block] while holding a per-path JVM lock and an OS file lock on the lock file;
     * returns null when either lock is not acquired before the deadline.
     */
    private fun <T> lockImpl(
        lockFile: Path,
        timeoutMs: Long,
        cancellation: FastCompileCancellation,
        block: () -> T,
    ): Acquired<T>? {
        val key = lockKey(lockFile)
        val keyStr = key.toString()
        // Long.MAX_VALUE is kept as is because adding it to the current time would overflow to a
        // negative deadline and time out at once.
        val deadline = if (timeoutMs == Long.MAX_VALUE) {
            Long.MAX_VALUE
        } else {
            System.currentTimeMillis() + timeoutMs
        }
        // The map entry counts waiters so the last thread to leave can drop it. Both updates run
        // inside compute calls, so a new arrival cannot pick up an entry that is being removed.
        val entry = jvmLocks.compute(keyStr) { _: String, existing: JvmKeyLock? ->
            (existing ?: JvmKeyLock()).apply { waiters++ }
        }!!
        var jvmLocked = false
        try {
            try {
                // File locks are held for the whole JVM, and a second lock attempt on the same
                // file from this process throws instead of waiting. Threads are therefore queued
                // on this per-path lock first. Polling every 100 ms lets cancellation and the
                // deadline be checked while waiting.
                while (!entry.lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                    if (cancellation.isCancelled()) throw CancellationException("Cancelled while waiting for $key")
                    if (System.currentTimeMillis() >= deadline) return null
                }
            } catch (e: InterruptedException) {
                // The interrupt flag is restored before the interrupt is reported as a
                // cancellation.
                Thread.currentThread().interrupt()
                throw CancellationException("Interrupted while waiting for fast preview compile lock")
            }
            jvmLocked = true
            return FileChannel.open(
                key,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.READ,
            ).use { channel ->
                var held: FileLock? = channel.tryLock()
                while (held == null) {
                    if (cancellation.isCancelled()) throw CancellationException("Cancelled while waiting for $key")
                    if (System.currentTimeMillis() >= deadline) return null
                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw CancellationException("Interrupted while waiting for fast preview compile lock")
                    }
                    held = channel.tryLock()
                }
                try {
                    // Truncating before writing removes leftover bytes from a longer previous
                    // holder id. If the holder id cannot be written, the block still runs.
                    runCatching {
                        channel.truncate(0)
                        channel.write(ByteBuffer.wrap(holderId().toByteArray(StandardCharsets.UTF_8)), 0)
                    }
                    Acquired(block())
                } finally {
                    held.release()
                }
            }
        } finally {
            // Unlocks only when this thread acquired the lock, because a timeout or cancellation
            // can leave it unacquired.
            if (jvmLocked) entry.lock.unlock()
            jvmLocks.computeIfPresent(keyStr) { _: String, existing: JvmKeyLock? ->
                existing?.let {
                    it.waiters--
                    if (it.waiters <= 0) null else it
                }
            }
        }
    }

    private fun holderId(): String {
        val pid = ProcessHandle.current().pid()
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
        return "$pid@$host ${ManagementFactory.getRuntimeMXBean().name}"
    }

    /**
     * SHA-256 over each unit's module, flags, plugin jars, Compose use, source digest and the stamps
     * of its jarjar rules, srcjars and resource zips, followed by the stamps of the classpath jars.
     */
    internal fun computeFingerprint(
        buildTop: Path,
        units: List<RenderSourceUnit>,
        classpath: List<Path>,
        freshness: FastPreviewFreshness,
        contentOverrides: Map<Path, ByteArray> = emptyMap(),
    ): String {
        val md = MessageDigest.getInstance("SHA-256")

        // Each entry is followed by a separator so adjacent entries stay distinct.
        fun put(s: String) {
            md.update(s.toByteArray(StandardCharsets.UTF_8))
            // The zero byte keeps "ab" + "c" from hashing the same as "a" + "bc".
            md.update(0.toByte())
        }

        for (unit in units) {
            put(unit.module)
            put(unit.kotlincFlags.joinToString(" "))
            put(unit.javacFlags.joinToString(" "))
            put(unit.kotlinPluginJars.joinToString(" "))
            put(if (unit.usesCompose) "compose=true" else "compose=false")
            val sourcePaths = unitSources(buildTop, unit, contentOverrides) +
                unit.generatedSources.map { resolve(buildTop, it) }
            put(freshness.digestOf(sourcePaths, contentOverrides))
            for (p in unit.jarjarRules + unit.srcJars + unit.resourceZips) {
                put(fileStamp(resolve(buildTop, p)))
            }
        }
        for (p in classpath) {
            put(fileStamp(p))
        }
        // Each of the 32 digest bytes becomes two hex digits, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Path, size and last-modified time of [p]; -1 where a value is unavailable. */
    private fun fileStamp(p: Path): String {
        // A missing file stamps as size -1 and mtime -1, so a file appearing or disappearing
        // changes the fingerprint.
        val size = runCatching { Files.size(p) }.getOrDefault(-1L)
        val mtime = p.lastModifiedMillisOrNull() ?: -1L
        return "$p:$size:$mtime"
    }

    /** True only for a `plugin:` option whose plugin id is non-empty and not blocked. */
    private fun isAllowedKotlincPluginOption(payload: String): Boolean {
        if (!payload.startsWith("plugin:")) return false
        // For example, "plugin:foo:opt=1" gives the id "foo", while "plugin:" gives an empty id
        // and is rejected.
        val pluginId = payload.removePrefix("plugin:").substringBefore(':').substringBefore('=')
        return pluginId.isNotEmpty() && pluginId !in BLOCKED_KOTLINC_PLUGIN_IDS
    }
}
