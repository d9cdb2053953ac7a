package com.android.tools.asfp

import com.android.tools.asfp.projectSystem.AsfpSyncEvents
import com.android.tools.asfp.soong.build.SoongJobScheduler
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText

/** A copy of the stand-in checkout (stubs/aosp-checkout) in a temporary folder, and its `lunch`/`m` run through bash. */
object TestCheckout {
  const val LUNCH = "aosp_test-trunk_staging-userdebug"

  private val source: Path =
    generateSequence(Path.of("").toAbsolutePath()) { it.parent }.map { it.resolve("stubs/aosp-checkout") }.first { Files.isDirectory(it) }

  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  fun create(): Path = createTempDirectory("checkout").also { source.copyToRecursively(it, followLinks = false, overwrite = false) }

  /**
   * Writes [top]'s `.asfp-project` (its lunch target and build top, both modules' folders, the build graph switched on, and [env] for m) and
   * opens [top] as a project, as the start does; returns once the sync that opening starts has ended and left the
   * Soong job scheduler.
   */
  fun openSynced(top: Path, env: Map<String, String> = emptyMap()): Project {
    val buildEnv = mapOf("SOONG_COLLECT_JAVA_DEPS" to "true", "SOONG_COLLECT_CC_DEPS" to "true") + env
    top.resolve(".asfp-project").writeText(
      "lunch: $LUNCH\nrepo: $top\ndirectories:\n  include:\n    - frameworks/libs/greeting\n    - packages/apps/Hello\nbuild_config:\n  env:\n" + buildEnv.entries.joinToString("") { "    ${it.key}: '${it.value}'\n" })
    return reopenSynced(top)
  }

  /** Opens [top] as a project as it stands, as the start does; returns once the sync or restore that opening starts has ended. */
  fun reopenSynced(top: Path): Project {
    val project = ProjectManager.getInstance().loadAndOpenProject(top.toString())!!
    waitUntil("the sync of $top ended") {
      AsfpSyncEvents.getLastSyncResult(project) != SyncResult.UNKNOWN && !SoongJobScheduler.getInstance(project).isBusy
    }
    return project
  }

  /** Waits up to a minute for [condition], polling it. */
  fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1)
    while (!condition()) {
      check(System.nanoTime() < deadline) { "Timed out waiting until $what" }
      Thread.sleep(20)
    }
  }

  /** Runs `source build/envsetup.sh && lunch && m <args>` in [top]; returns the exit code and the output. */
  fun m(top: Path, vararg args: String, env: Map<String, String> = emptyMap()): Pair<Int, String> {
    val process = ProcessBuilder("bash", "-c", "source build/envsetup.sh && lunch $LUNCH && m ${args.joinToString(" ")}")
      .directory(top.toFile()).redirectErrorStream(true).apply { environment().putAll(env) }.start()
    val output = process.inputStream.bufferedReader().readText()
    process.waitFor(60, TimeUnit.SECONDS)
    return process.exitValue() to output
  }
}
