package com.android.tools.asfp

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createTempDirectory

/** A copy of the stand-in checkout (stubs/aosp-checkout) in a temporary folder, and its `lunch`/`m` run through bash. */
object TestCheckout {
  const val LUNCH = "aosp_test-trunk_staging-userdebug"

  private val source: Path =
    generateSequence(Path.of("").toAbsolutePath()) { it.parent }.map { it.resolve("stubs/aosp-checkout") }.first { Files.isDirectory(it) }

  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  fun create(): Path = createTempDirectory("checkout").also { source.copyToRecursively(it, followLinks = false, overwrite = false) }

  /** Runs `source build/envsetup.sh && lunch && m <args>` in [top]; returns the exit code and the output. */
  fun m(top: Path, vararg args: String, env: Map<String, String> = emptyMap()): Pair<Int, String> {
    val process = ProcessBuilder("bash", "-c", "source build/envsetup.sh && lunch $LUNCH && m ${args.joinToString(" ")}")
      .directory(top.toFile()).redirectErrorStream(true).apply { environment().putAll(env) }.start()
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor(60, TimeUnit.SECONDS)
    return process.exitValue() to output
  }
}
