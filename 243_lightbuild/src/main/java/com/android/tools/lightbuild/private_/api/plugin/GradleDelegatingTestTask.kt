package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.TaskExecutionContext
import java.io.File

/**
 * A task that delegates to a Gradle task and handles test report aggregation.
 *
 * After the Gradle task completes, this task:
 * 1. Finds all TEST-*.xml files in testResultsDir
 * 2. Combines them into a single test-results.xml in outputDir
 * 3. Deletes individual TEST-*.xml files if successful
 */
open class GradleDelegatingTestTask : GradleDelegatingTask() {

  /** The Gradle test results directory */
  lateinit var testResultsDir: File

  /** The output directory for aggregated test results */
  lateinit var outputDir: File

  /**
   * Runs for any exit code, so failing test runs are still aggregated.
   */
  override fun onComplete(exitCode: Int) {
    postProcessTestReports()
  }

  private fun postProcessTestReports() {
    if (!testResultsDir.exists()) {
      println(
        "No test results directory at ${testResultsDir.absolutePath} for $gradleTaskPath; no tests ran"
      )
      return
    }

    if (!outputDir.exists()) {
      outputDir.mkdirs()
    }

    val aggregatedFile = File(outputDir, "test-results.xml")
    val buffer = StringBuilder()
    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
    buffer.append("<testsuites>\n")

    var foundReports = false
    val filesToDelete = mutableListOf<File>()

    // Collect all TEST-*.xml files in directory and subdirectories
    val filesToProcess = mutableListOf<File>()
    collectFiles(filesToProcess, testResultsDir)

    for (file in filesToProcess) {
      // Set even if reading the file fails below, so the aggregate is still written and the "no
      // reports" message appears only when no file matched.
      foundReports = true
      try {
        // Extract content of testsuites root element, stripping XML declaration
        // Write it verbatim (stripping whitespace but not inner content)
        val content = file.readText()
        // Everything up to the first "?>" is dropped, e.g. "<?xml
        // version=\"1.0\"?>\n<testsuites>..." leaves "<testsuites>...".
        val declarationEnd = content.indexOf("?>")
        val withoutDecl = if (declarationEnd != -1) {
          content.substring(declarationEnd + 2).trim()
        } else {
          content.trim()
        }

        // Strip <testsuites> and </testsuites> tags
        var start = 0
        if (withoutDecl.startsWith("<testsuites>")) {
          // 12 is the length of "<testsuites>"; a root tag with attributes doesn't match and is
          // kept whole in the body.
          start = 12
        }
        var end = withoutDecl.length
        if (withoutDecl.endsWith("</testsuites>")) {
          // 13 is the length of "</testsuites>".
          end -= 13
        }
        
        val body = withoutDecl.substring(start, end).trim()
        buffer.append(body).append("\n")
        
        // Only reports that were read are deleted; unreadable ones stay in place.
        filesToDelete.add(file)
      } catch (e: Exception) {
        try {
          // If printing through the context throws, the message goes to stdout instead.
          executionContext?.printerrln("Failed to read test report ${file.absolutePath}: ${e.message}")
        } catch (_: Exception) {
          println("Failed to read test report ${file.absolutePath}: ${e.message}")
        }
      }
    }

    buffer.append("</testsuites>")

    if (foundReports) {
      try {
        // Write the combined element
        aggregatedFile.writeText(buffer.toString())

        // Delete individual files
        for (file in filesToDelete) {
          // Deletion happens only after the combined file was written; a failed delete is ignored.
          file.delete()
        }
      } catch (e: Exception) {
        try {
          executionContext?.printerrln("Failed to create combined test report: ${e.message}")
        } catch (_: Exception) {
          println("Failed to create combined test report: ${e.message}")
        }
      }
    } else {
      println("No XML test reports in ${testResultsDir.absolutePath} for $gradleTaskPath; no tests ran")
    }
  }

  private fun collectFiles(filesToProcess: MutableList<File>, dir: File) {
    // An unlistable directory yields null and is skipped.
    val files = dir.listFiles() ?: return
    for (file in files) {
      if (file.isDirectory) {
        collectFiles(filesToProcess, file)
      } else if (file.isFile && file.name.startsWith("TEST-") && file.name.endsWith(".xml")) {
        filesToProcess.add(file)
      }
    }
  }
}
