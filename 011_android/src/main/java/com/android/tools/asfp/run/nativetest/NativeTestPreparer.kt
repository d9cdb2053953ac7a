package com.android.tools.asfp.run.nativetest

import com.intellij.execution.CommandLineUtil
import com.intellij.execution.ExecutionException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jdom.JDOMException

/**
 * Asks atest to ready a gtest or Rust module for debugging and extracts what the debugger has to
 * know to launch it.
 */
internal class NativeTestPreparer(private val atest: suspend (String) -> String) {

  companion object {
    /** Stand-ins for the device serial and ABI. */
    const val SERIAL_PLACEHOLDER = "DEVICE_SERIAL"
    const val ABI_PLACEHOLDER = "DEVICE_ABI"

    private const val ATEST = "atest"
    private const val COLLECT_TESTS_ONLY = "--collect-tests-only"
    private const val DISABLE_TEARDOWN = "--disable-teardown"
    private const val INSTALL_AND_TEST = "-it"
    private const val SERIAL = "-s"
    private const val TRADEFED_ARGS = "--"
    private const val ABI = "--abi"

    /** The directory under the results directory that atest logs into. */
    private const val LOG_DIR = "log"
    /**
     * A configuration belongs to a module if its directory is named exactly for it or ends with a
     * space and the module name.
     */
    private const val MODULE_CONFIGURATION = "module-configuration_"

    /** The logs that name the binary each test launches. */
    private const val HOST_LOG = "host_log"

    // Atest reports where it logged the action in more than one place.
    private val RESULTS_DIR_PATTERNS = listOf(
      Regex("Atest results and logs directory: (\\S+)"),
      Regex("Log file list: file://(\\S+)"),
    )
    /**
     * When several counts appear, the last wins. A count too large for Int, such as "(99999999999
     * Tests)", yields null.
     */
    private val COLLECTED_TESTS = Regex("""\((\d+) Tests?\)""") // "(1 Test)", "(5 Tests)".
    private val GTEST_BINARY = Regex("I/GTest: Running gtest (\\S+)")
    private val RUST_BINARY = Regex("RustBinaryTest runTest: (\\S+)")

    /**
     * The command the debugger runs to prepare [module]. The debugger's own arguments are
     * posix-quoted; [atestArgs] are passed as given.
     *
     * Whatever follows `--` in [atestArgs] goes to Trade Federation, followed by the debugger's
     * `--abi`.
     */
    fun atestCommand(
      module: String,
      serial: String,
      abi: String,
      atestArgs: List<String>,
    ): String {
      // Only the first "--" splits the arguments. For example, ["-v", "--", "--foo"] gives atest
      // "-v" and Trade Federation "--foo".
      val separator = atestArgs.indexOf(TRADEFED_ARGS)
      val atestOptions = if (separator < 0) atestArgs else atestArgs.subList(0, separator)
      val tradefedOptions = if (separator < 0) emptyList() else atestArgs.subList(separator + 1, atestArgs.size)

      fun List<String>.quote() = map { CommandLineUtil.posixQuote(it) }

      // "--" is always emitted, even with no Trade Federation options, so the trailing --abi
      // always reaches Trade Federation rather than atest.
      val collection = listOf(ATEST, module, COLLECT_TESTS_ONLY, DISABLE_TEARDOWN, INSTALL_AND_TEST, SERIAL, serial)
        .quote() + atestOptions + TRADEFED_ARGS + tradefedOptions
      return (collection + listOf(ABI, abi).quote()).joinToString(" ")
    }

    /** The directory atest reported having written its run to, or null if it reported none. */
    fun parseResultsDir(output: String): Path? = RESULTS_DIR_PATTERNS
      .firstNotNullOfOrNull { it.find(output)?.groupValues?.get(1) }
      ?.let { Path.of(it) }

    /** The number of tests [output] reports having collected, or null if it reports none. */
    fun parseCollectedTests(output: String): Int? = COLLECTED_TESTS.findAll(output).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()

    /** The distinct binaries [hostLog] reports [runner] running, in the names the log gives them. */
    fun parseTestBinaries(hostLog: String, runner: NativeTestRunner): List<String> {
      val pattern = when (runner) {
        NativeTestRunner.GTEST -> GTEST_BINARY
        NativeTestRunner.RUST -> RUST_BINARY
      }
      // distinct keeps each binary's first occurrence in log order.
      return pattern.findAll(hostLog).map { it.groupValues[1] }.distinct().toList()
    }

    private val ANSI_ESCAPE = Regex("\u001B\\[[0-9;]*[A-Za-z]")

    /** Removes ANSI escape sequences so the parsers read plain text. */
    private fun stripAnsi(text: String): String = ANSI_ESCAPE.replace(text, "")
  }

  /**
   * Prepares [module] for the device serial [serial] and [abi], passing [atestArgs] to atest as
   * if typed on its command line.
   */
  suspend fun prepare(module: String, serial: String, abi: String, atestArgs: List<String>): PreparedNativeTest {
    val command = atestCommand(module, serial, abi, atestArgs)
    // Colour codes are stripped first; otherwise \S+ would capture them as part of a reported
    // path.
    val output = stripAnsi(atest(command))
    // Without a results directory there is no way to find the logs, so preparation fails here.
    val resultsDir = parseResultsDir(output) ?: throw ExecutionException("atest did not report where it logged preparing '$module'.")
    // Walking and reading the log files blocks, so it runs on the IO dispatcher.
    return withContext(Dispatchers.IO) { readResults(module, resultsDir, parseCollectedTests(output)) }
  }

  /**
   * Finds the module's logs under [resultsDir], reads its [TradefedModuleConfiguration], and
   * reports the test binaries it runs.
   */
  private fun readResults(module: String, resultsDir: Path, collectedTests: Int?): PreparedNativeTest {
    val logDir = resultsDir.resolve(LOG_DIR)
    if (!logDir.isDirectory()) throw ExecutionException("atest logged nothing for '$module' under $logDir.")

    // Files.walk holds directory handles open until its stream is closed, hence use.
    val logs = Files.walk(logDir).use { paths -> paths.filter { it.isRegularFile() }.toList() }
    val configurationFile = moduleConfigurationFile(logs, module)
    val configuration = try {
      TradefedModuleConfiguration.parse(configurationFile.readText())
    }
    catch (e: JDOMException) {
      throw ExecutionException("atest logged a module configuration for '$module' that isn't valid XML: $configurationFile", e)
    }

    // The first test with a supported runner is chosen and any others are ignored. If none is
    // supported, every runner found is listed.
    val (runner, test) = configuration.tests.firstNotNullOfOrNull { test -> NativeTestRunner.of(test.className)?.let { it to test } }
                         ?: throw ExecutionException("The debugger can launch gtest and Rust tests, but '$module' runs ${configuration.tests.joinToString { it.className }}.")
    // Every host log is joined. If there are none, the text is empty and no binaries are reported.
    val hostLog = logs.filter { HOST_LOG in it.name }.joinToString("\n") { it.readText() }
    return PreparedNativeTest(configuration, runner, test, parseTestBinaries(hostLog, runner), collectedTests)
  }

  /**
   * The configuration that belongs to [module]: the one in a directory named for it, otherwise the
   * only one logged.
   */
  private fun moduleConfigurationFile(logs: List<Path>, module: String): Path = logs.firstOrNull { it.name.startsWith(MODULE_CONFIGURATION) && (it.parent.name == module || it.parent.name.endsWith(" $module")) }
                                                                               ?: logs.singleOrNull { it.name.startsWith(MODULE_CONFIGURATION) }
                                                                               ?: throw ExecutionException("atest logged no module configuration for '$module'.")
}
