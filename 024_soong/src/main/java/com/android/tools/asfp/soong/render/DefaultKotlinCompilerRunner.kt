package com.android.tools.asfp.soong.render

import com.android.tools.asfp.soong.lastModifiedMillisOrNull
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal object DefaultKotlinCompilerRunner : KotlinCompilerRunner {
    private val classLoaderCache = ConcurrentHashMap<Path, Pair<Long, URLClassLoader>>()

    /** Forces the in-IDE strategy (subprocess compile). */
    @Volatile var runningInsideIde: Boolean = false

    private fun kotlincJar(top: Path) = top.resolve("external/kotlinc/lib/kotlin-compiler.jar")

    private fun kotlincBin(top: Path) = top.resolve("external/kotlinc/bin/kotlinc")

    override fun isAvailable(buildTop: Path): Boolean {
        val top = buildTop.toAbsolutePath().normalize()
        return Files.isRegularFile(kotlincJar(top)) || Files.isExecutable(kotlincBin(top))
    }

    // Strategy selection: inside an IDE the subprocess is used, standalone the in-process
    // compiler is the default. The `asfp.fast.preview.kotlinc` property ("inprocess" /
    // "subprocess") overrides both; allowInProcess=false forces a subprocess otherwise.
    internal fun isInsideIntelliJ(runningInsideIde: Boolean = this.runningInsideIde): Boolean {
        return runningInsideIde ||
            System.getProperty("idea.platform.prefix") != null ||
            System.getProperty("idea.vendor.name") != null
    }

    internal fun useInProcess(allowInProcess: Boolean = true): Boolean {
        return when (System.getProperty("asfp.fast.preview.kotlinc")) {
            "inprocess" -> true
            "subprocess" -> false
            else -> allowInProcess && !isInsideIntelliJ()
        }
    }

    override fun compileKotlin(
        buildTop: Path,
        args: List<String>,
        sources: List<Path>,
    ): CompilerRunResult = compileKotlin(buildTop, args, sources, FastCompileCancellation.NONE)

    override fun compileKotlin(
        buildTop: Path,
        args: List<String>,
        sources: List<Path>,
        cancellation: FastCompileCancellation,
    ): CompilerRunResult {
        val top = buildTop.toAbsolutePath().normalize()
        val jar = kotlincJar(top)
        val bin = kotlincBin(top)
        val kotlinArgs = args + sources.map(Path::toString)
        // Cancellation is checked here before starting; the in-process compile is not checked
        // again until exec returns.
        if (cancellation.isCancelled()) throw CancellationException("kotlinc cancelled")
        // In-process needs the jar itself; a null result means reflection failed, and control
        // falls through to the subprocess path.
        if (useInProcess() && Files.isRegularFile(jar)) {
            val result = compileInProcess(jar, kotlinArgs.toTypedArray())
            // Fall back to the subprocess only on an infrastructure failure, and only when the
            // kotlinc launcher is available.
            if (result != null) {
                val infraFailure =
                    isKotlincInfrastructureFailure(result.exitCode, result.output)
                // A genuine compile result, or an infrastructure failure with no launcher to retry
                // on, is returned as is.
                if (!infraFailure || !Files.isExecutable(bin)) return result
            }
        }
        if (!Files.isExecutable(bin)) {
            return CompilerRunResult(
                2,
                "Kotlin compiler not found under $top (checked $jar and $bin)",
            )
        }
        val jdkDir = HostJdk.findJdkDir(top)
        // A blank or missing property falls back to 4096M, passed to kotlinc's JVM as -J-Xmx4096M.
        val heap = System.getProperty("asfp.fast.preview.kotlinc.heap")?.takeIf { it.isNotBlank() } ?: "4096M"
        val argfile = writeArgfile(kotlinArgs, forbiddenTreeRoot = top)
        val result = try {
            // Arguments go through an @argfile, so a long source list does not have to fit on the
            // command line.
            val argv = listOf(bin.toString(), "-J-Xmx$heap", "@$argfile")
            runProcess(argv, jdkDir) { cancellation.isCancelled() }
        } finally {
            // The argfile is removed even if runProcess throws; a failed delete is ignored so it
            // cannot hide the compile result.
            runCatching { Files.deleteIfExists(argfile) }
        }
        // Subprocess infrastructure failures are mapped to exit code 2, the same code the
        // in-process path uses for them.
        return if (result.exitCode != 0 && isKotlincInfrastructureFailure(result.exitCode, result.output)) {
            result.copy(exitCode = 2)
        } else result
    }

    /**
     * Run `K2JVMCompiler` reflectively in this JVM, capturing its output through a [PrintStream].
     * Returns null when the compiler class or its `exec` method cannot be loaded, so the caller
     * can fall back to the subprocess. A crash inside kotlinc is reported as exit code 2 with the
     * cause appended to the output; an interrupt is rethrown as a [CancellationException].
     */
    private fun compileInProcess(jar: Path, args: Array<String>): CompilerRunResult? {
        val loader = loaderFor(jar)
        val constructor: Any
        val exec: Method
        try {
            val k2jvm = Class.forName("org.jetbrains.kotlin.cli.jvm.K2JVMCompiler", true, loader)
            constructor = k2jvm.getDeclaredConstructor().newInstance()
            exec = k2jvm.getMethod("exec", PrintStream::class.java, Array<String>::class.java)
        } catch (e: ReflectiveOperationException) {
            return null // kotlinc layout/reflection mismatch: fall back
        } catch (e: LinkageError) {
            return null // kotlinc could not be linked: fall back
        }
        val buf = ByteArrayOutputStream()
        val capture = PrintStream(buf, true, StandardCharsets.UTF_8)
        val thread = Thread.currentThread()
        val priorCcl = thread.contextClassLoader
        // The context loader is set only for the exec call and restored in finally, so the calling
        // thread gets its own loader back even when kotlinc throws.
        thread.contextClassLoader = loader
        val result: Any?
        // VirtualMachineError is rethrown as is; an interrupt is reported as a cancel; any other
        // crash inside kotlinc becomes exit code 2 with the cause in the output.
        try {
            result = exec.invoke(constructor, capture, args)
        } catch (ite: InvocationTargetException) {
            when (val cause = ite.targetException) {
                is VirtualMachineError -> throw cause
                else -> if (thread.isInterrupted || cause is InterruptedException) {
                    throw CancellationException("kotlinc interrupted")
                } else {
                    capture.flush()
                    return CompilerRunResult(
                        exitCode = 2,
                        output = buf.toString(StandardCharsets.UTF_8) +
                            "\nexception: kotlinc crashed: $cause",
                    )
                }
            }
        } finally {
            thread.contextClassLoader = priorCcl
        }
        capture.flush()
        // This is reached only when exec returned normally; an interrupt that kotlinc did not act
        // on is still reported as cancellation, not as a result.
        if (thread.isInterrupted) throw CancellationException("kotlinc interrupted")
        val text = buf.toString(StandardCharsets.UTF_8)
        // exec returns kotlinc's ExitCode enum; anything other than OK or COMPILATION_ERROR is
        // treated as an infrastructure failure.
        val code = when ((result as? Enum<*>)?.name ?: result?.toString()) {
            "OK" -> 0
            "COMPILATION_ERROR" -> if (isKotlincInfrastructureFailure(1, text)) 2 else 1
            else -> 2
        }
        return CompilerRunResult(code, text)
    }

    /**
     * Classloader over the compiler jars, cached per kotlinc.jar mtime. Parented to the platform
     * (not app) classloader so kotlin.* resolves from the compiler's own jars.
     */
    private fun loaderFor(jar: Path): URLClassLoader {
        // The cache key value is the jar's modification time, or 0 when it cannot be read; any
        // change replaces the cached loader and closes the old one.
        val size = lastModifiedMillisOrNull(jar) ?: 0L
        // compute runs atomically per jar path, so concurrent callers for the same jar build at
        // most one loader.
        return classLoaderCache.compute(jar) { _, cached ->
            if (cached != null && cached.first == size) return@compute cached
            cached?.second?.let { runCatching { it.close() } }
            // Build the classpath from every jar shipped beside kotlin-compiler.jar.
            val libDir = jar.parent
            val urls =
                if (libDir != null && Files.isDirectory(libDir)) {
                    Files.list(libDir).use { stream ->
                        stream
                            .filter { it.toString().endsWith(".jar") }
                            // compiler jar first, the rest by file name
                            .sorted(compareBy<Path> { it.fileName != jar.fileName }.thenBy { it.fileName.toString() })
                            .map { it.toUri().toURL() }
                            .toList()
                            .toTypedArray()
                    }
                } else {
                    arrayOf(jar.toUri().toURL())
                }
            size to URLClassLoader(urls, ClassLoader.getPlatformClassLoader())
        }!!.second
    }

}
