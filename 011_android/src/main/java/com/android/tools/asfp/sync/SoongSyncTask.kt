package com.android.tools.asfp.sync

import com.android.tools.asfp.config.AsfpProjectConfig
import com.android.tools.asfp.cxx.AsfpCxxProjectConfig
import com.android.tools.asfp.cxx.AsfpCxxQuerySync
import com.android.tools.asfp.project.getAsfpConfigFile
import com.android.tools.asfp.soong.PrecheckException
import com.android.tools.asfp.toolwindow.SoongSyncTaskTreeNode.Status
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.CancellationException
import org.jetbrains.kotlin.idea.run.LocalFileHyperlinkInfo

/**
 * A null errors value points the user at the console output instead of appending details after a
 * colon.
 */
fun soongFailureMessage(lunch: String, errors: String?): String =
  "Soong failed for lunch target '$lunch'" +
    (errors?.let { ":\n$it" } ?: "; see the output above.") +
    "\nIf this tree doesn't build that target, change \"lunch\" in " +
    ".asfp-project and sync again."

/**
 * These two exception types carry a message meant for the user, so only that text is shown. Any
 * other exception prints its full stack trace.
 */
fun Throwable.syncFailureText(): String =
  when (this) {
    is PrecheckException,
    is SoongTaskFailedException -> localizedMessage
    else -> stackTraceToString()
  }

fun configureRustForSync(
  project: Project,
  asfpConfig: AsfpProjectConfig,
  androidBuildTop: Path,
  androidProductOut: Path,
): AsfpCxxProjectConfig {
  val cxxConfig = asfpConfig.toCxxConfig(androidBuildTop, androidProductOut)
  AsfpCxxQuerySync.getInstance(project).configureProject(cxxConfig)
  return cxxConfig
}

/** Runs [block]; if it does not complete normally, the aborted native setup is settled. */
inline fun <T> runWithNativeSetupSettlement(project: Project, block: () -> T): T {
  // completed turns true only after block returns. An exception or cancellation leaves it false,
  // so the aborted native setup is settled in finally, and the exception still propagates.
  var completed = false
  try {
    return block().also { completed = true }
  } finally {
    if (!completed) {
      AsfpCxxQuerySync.getInstance(project).settleOrRefreshAfterAbortedSync()
    }
  }
}

/**
 * Links the root rust-project.json to the ASfP-generated file, falling back to the Soong one. If
 * neither exists yet but a top-level Ninja file does, a dangling root symlink is removed.
 */
fun syncRustProjectSymlink(
  androidBuildTop: Path,
  cxxConfig: AsfpCxxProjectConfig,
): RustSymlinkOutcome {
  val asfpRustProjectJson = AsfpCxxQuerySync.rustProjectJsonPath(cxxConfig.outDir)
  val rustProjectJson = cxxConfig.outDir.resolve("soong/rust-project.json")
  val symlink = androidBuildTop.resolve("rust-project.json")
  return when {
    Files.isRegularFile(asfpRustProjectJson) -> {
      AsfpCxxQuerySync.linkRootRustProjectJson(androidBuildTop, asfpRustProjectJson)
      RustSymlinkOutcome.ASFP_READY
    }
    Files.isRegularFile(rustProjectJson) -> {
      AsfpCxxQuerySync.linkRootRustProjectJson(androidBuildTop, rustProjectJson)
      RustSymlinkOutcome.SOONG_FALLBACK
    }
    cxxConfig.hasTopNinjaFile() -> {
      // Files.exists follows links, so only a root link whose target is gone gets deleted. A
      // regular file or a working link is left in place.
      if (Files.isSymbolicLink(symlink) && !Files.exists(symlink)) {
        Files.deleteIfExists(symlink)
      }
      RustSymlinkOutcome.DEFERRED_TO_NATIVE_SETUP
    }
    else -> RustSymlinkOutcome.MISSING
  }
}

internal suspend fun SoongSyncTask.setupRust(step: SoongSyncTask.Step, androidProductOut: Path) {
  val cxxConfig = configureRustForSync(project, asfpConfig, androidBuildTop, androidProductOut)
  if (!cxxConfig.rustEnabled) {
    val path = getAsfpConfigFile(project).path
    val info = LocalFileHyperlinkInfo(path, 0, 0)

    step.console.console.print(
      "\nRust is not enabled! To do so, please add \"rust\" to the \"other_languages\" field in your ",
      ConsoleViewContentType.NORMAL_OUTPUT,
    )
    step.console.printHyperlink("project config", info)
    step.console.print(".")
    step.end(Status.SKIPPED)
    return
  }

  val asfpRustProjectJson = AsfpCxxQuerySync.rustProjectJsonPath(cxxConfig.outDir)
  val symlink = androidBuildTop.resolve("rust-project.json")
  val outcome = syncRustProjectSymlink(androidBuildTop, cxxConfig)
  // NOFOLLOW_LINKS keeps a symlink from counting here. Only a real file at the root triggers the
  // "keeping" note instead of the symlink message.
  val keptRegularFile = Files.isRegularFile(symlink, LinkOption.NOFOLLOW_LINKS)
  val keptNote =
    "\nKeeping the existing $symlink; remove it to use the generated rust-project.json."
  when (outcome) {
    RustSymlinkOutcome.ASFP_READY -> {
      if (keptRegularFile) step.console.print(keptNote)
      step.console.print("\nUsing ASfP Ninja-generated rust-project.json at: $asfpRustProjectJson")
      step.console.print("\nRust successfully enabled!")
    }
    RustSymlinkOutcome.SOONG_FALLBACK -> {
      step.console.print(if (keptRegularFile) keptNote else "\nSymlink created at: $symlink")
      step.console.print("\nRust successfully enabled!")
    }
    RustSymlinkOutcome.DEFERRED_TO_NATIVE_SETUP -> {
      step.console.print(
        "\nASfP Ninja-generated rust-project.json will be created at: $asfpRustProjectJson"
      )
      step.console.print("\nRust successfully enabled!")
    }
    RustSymlinkOutcome.MISSING -> {
      // Rust setup ends here with no rust-project.json, so native setup is settled as aborted
      // before the step is marked failed.
      AsfpCxxQuerySync.getInstance(project).settleOrRefreshAfterAbortedSync()
      step.console.printErr(
        "\nrust-project.json not found - Rust language support will not be enabled!"
      )
      step.end(Status.FAILURE)
    }
  }
}

private suspend fun <T> SoongSyncTask.Step.runStep(body: suspend SoongSyncTask.Step.() -> T): T {
  try {
    val result = body()
    // body may already have ended the step itself, for example SKIPPED or FAILURE in setupRust.
    // SUCCESS is recorded only if it has not.
    if (!ended) end(Status.SUCCESS)

    return result
  } catch (e: CancellationException) {
    console.printErr("\nCancelled by user!")
    end(Status.CANCELLED)
    throw e
  } catch (e: Exception) {
    // A step that body already ended keeps its status. The failure is only rethrown.
    if (!ended) {
      // A SoongTaskFailedException is not echoed to the console here.
      if (e !is SoongTaskFailedException) {
        console.printErr(e.syncFailureText())
      }
      end(Status.FAILURE)
    }
    throw e
  }
}
