// Stand-in for the IntelliJ Platform's Git plug-in's command runner (git4idea.commands.Git): runs the machine's `git`
// in a repository's folder.
package git4idea.commands

import java.nio.file.Path
import java.util.concurrent.TimeUnit

object Git {
  /** The output of `git <args>` run in [root]; a failing command throws with its error output. */
  @JvmStatic
  fun run(root: Path, vararg args: String): ByteArray {
    val process = ProcessBuilder(listOf("git", *args)).directory(root.toFile()).redirectError(ProcessBuilder.Redirect.PIPE).start()
    val output = process.inputStream.readBytes()
    val error = process.errorStream.bufferedReader().readText()
    check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0) { "git ${args.joinToString(" ")} failed: $error" }
    return output
  }

  /** Whether [root] is inside a Git working tree. */
  @JvmStatic
  fun isRepository(root: Path): Boolean = runCatching { run(root, "rev-parse", "--is-inside-work-tree") }.isSuccess
}
