/*
 * Builds the command description for running a native test binary on a device, from a
 * Tradefed-style test configuration, using either gtest or Rust test-harness conventions. `of`
 * reads options from the TradefedObject: `values` for repeated options, `last` for a single value
 * and `flag` for booleans. It first computes the pieces both runners share, which are the binary's
 * directory, the split `native-test-flag` tokens and a library path chosen by bitness, then
 * branches on the runner. Patterns from the caller's NativeTestFilter replace the configured
 * include filters, while configured exclude filters are appended in both branches.
 */
package com.android.tools.asfp.run.nativetest

import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine
import com.intellij.util.execution.ParametersListUtil

/**
 * Holds everything needed to launch one test run: the binary, its arguments and environment, the
 * directory to start in, an optional user to run as, and shell commands to run before and after
 * the test.
 */
data class NativeTestInvocation(
  val program: String,
  val args: List<String>,
  val environment: Map<String, String>,
  val workingDirectory: String,
  val runAs: String?,
  val setUpCommands: List<String>,
  val cleanUpCommands: List<String>,
) {
  companion object {
    private const val NATIVE_TEST_FLAG = "native-test-flag"
    private const val LD_LIBRARY_PATH = "ld-library-path"
    private const val LD_LIBRARY_PATH_32 = "ld-library-path-32"
    private const val LD_LIBRARY_PATH_64 = "ld-library-path-64"
    private const val GTEST_ENV = "gtest-env"
    private const val RUN_TEST_AS = "run-test-as"
    private const val CHANGE_TO_WORKING_DIRECTORY = "change-to-working-directory"
    private const val STOP_RUNTIME = "stop-runtime"
    private const val BEFORE_TEST_CMD = "before-test-cmd"
    private const val AFTER_TEST_CMD = "after-test-cmd"
    private const val RUN_DISABLE_TESTS = "run-disable-tests"
    private const val INCLUDE_FILTER = "include-filter"
    private const val EXCLUDE_FILTER = "exclude-filter"
    private const val POSITIVE_TESTNAME_FILTER = "positive-testname-filter"
    private const val NEGATIVE_TESTNAME_FILTER = "negative-testname-filter"
    private const val LD_LIBRARY_PATH_VARIABLE = "LD_LIBRARY_PATH"
    private const val GTEST_PRINT_TIME = "--gtest_print_time"
    private const val GTEST_FILTER = "--gtest_filter"
    private const val GTEST_ALSO_RUN_DISABLED_TESTS = "--gtest_also_run_disabled_tests"
    private const val STOP = "stop"
    private const val START = "start"
    private const val RUST_BACKTRACE = "RUST_BACKTRACE"
    private const val RUST_BACKTRACE_FULL = "full"
    private const val RUST_UNSTABLE_OPTIONS = "-Zunstable-options"
    private const val RUST_REPORT_TIME = "--report-time"
    private const val RUST_EXACT = "--exact"
    private const val RUST_SKIP = "--skip"
    private const val SHELL_WORKING_DIRECTORY = "/"
    private val RUST_FILTER_CLASS = Regex(".*#")

    internal fun of(
      runner: NativeTestRunner,
      test: TradefedObject,
      program: String,
      is64Bit: Boolean,
      filter: NativeTestFilter,
    ): NativeTestInvocation {
      // Takes the binary's directory, so "/data/nativetest64/foo/foo" gives
      // "/data/nativetest64/foo"; a bare "foo" or "/foo" yields an empty string, which becomes
      // "/".
      val workingDirectory = program.substringBeforeLast('/', "").ifEmpty { SHELL_WORKING_DIRECTORY }
      // Each configured flag string is split into separate arguments, so one option value can
      // supply several of them.
      val flags = test.values(NATIVE_TEST_FLAG).flatMap { ParametersListUtil.parse(it, false, true) }
      // A path for the matching bitness wins over the generic `ld-library-path`; this is null when
      // neither is set.
      val ldLibraryPath = test.last(if (is64Bit) LD_LIBRARY_PATH_64 else LD_LIBRARY_PATH_32) ?: test.last(LD_LIBRARY_PATH)
      return when (runner) {
        NativeTestRunner.GTEST -> {
          // When set, "stop" comes before every before-test command and "start" after every
          // after-test command, so those commands run while the runtime is stopped.
          val stopRuntime = test.flag(STOP_RUNTIME, false)
          NativeTestInvocation(
            program = program,
            args = buildList {
              add(GTEST_PRINT_TIME)
              addAll(gtestFilterArgs(test, filter))
              addAll(gtestDisabledArgs(test))
              addAll(flags)
            },
            environment = buildMap {
              if (ldLibraryPath != null) {
                put(LD_LIBRARY_PATH_VARIABLE, ldLibraryPath)
              }
              // For "FOO=a=b" the name is "FOO" and the value "a=b"; "=x" (empty name) and "FOO"
              // (no '=') are skipped. Later entries overwrite earlier ones and can replace
              // LD_LIBRARY_PATH.
              test.values(GTEST_ENV).forEach { assignment ->
                val name = assignment.substringBefore('=')
                if (name.isNotEmpty() && '=' in assignment) {
                  put(name, assignment.substringAfter('='))
                }
              }
            },
            workingDirectory = if (test.flag(CHANGE_TO_WORKING_DIRECTORY, false)) workingDirectory else SHELL_WORKING_DIRECTORY,
            runAs = test.last(RUN_TEST_AS),
            setUpCommands = listOfNotNull(if (stopRuntime) STOP else null) + test.values(BEFORE_TEST_CMD),
            cleanUpCommands = test.values(AFTER_TEST_CMD) + listOfNotNull(if (stopRuntime) START else null),
          )
        }
        NativeTestRunner.RUST -> {
          // `-Zunstable-options` is added only if the default debug args lack it, so it appears
          // once.
          val debugArgs = NativeTestFilter.debugDefaultArgs(NativeTestLanguage.RUST, NativeTestMachine.DEVICE)
          NativeTestInvocation(
            program = program,
            args = flags +
              debugArgs +
              listOfNotNull(if (RUST_UNSTABLE_OPTIONS !in debugArgs) RUST_UNSTABLE_OPTIONS else null, RUST_REPORT_TIME) +
              rustFilterArgs(test, filter),
            environment = buildMap {
              put(RUST_BACKTRACE, RUST_BACKTRACE_FULL)
              if (ldLibraryPath != null) {
                put(LD_LIBRARY_PATH_VARIABLE, ldLibraryPath)
              }
            },
            workingDirectory = workingDirectory,
            runAs = null,
            setUpCommands = emptyList(),
            cleanUpCommands = emptyList(),
          )
        }
      }
    }

    private fun gtestFilterArgs(test: TradefedObject, filter: NativeTestFilter): List<String> {
      // Configured includes are used only when the caller's filter gives no gtest patterns;
      // "Suite#case" becomes "Suite.case".
      val includePatterns = filter.gtestPatterns().ifEmpty {
        test.values(INCLUDE_FILTER).map { it.replace('#', '.') } + test.values(POSITIVE_TESTNAME_FILTER)
      }
      // Each ':'-separated token is converted, so "Foo#bar:Baz" becomes "Foo.bar:Baz.*".
      val excludePatterns = (test.values(EXCLUDE_FILTER) + test.values(NEGATIVE_TESTNAME_FILTER)).map { pattern ->
        pattern.split(':').joinToString(":") { token -> expandClassLevelToken(token.replace('#', '.')) }
      }
      if (includePatterns.isEmpty() && excludePatterns.isEmpty()) {
        return emptyList()
      }
      // Includes ["A.b"] and excludes ["Foo.*"] give "--gtest_filter=A.b-Foo.*"; with no includes
      // the result is "--gtest_filter=-Foo.*".
      val negative = if (excludePatterns.isEmpty()) "" else "-${excludePatterns.joinToString(":")}"
      return listOf("$GTEST_FILTER=${includePatterns.joinToString(":")}$negative")
    }

    // Expands a non-empty class-level token (no '.', '*' or '?') to "Class.*".
    private fun expandClassLevelToken(token: String): String =
      if (token.isNotEmpty() && token.none { it == '.' || it == '*' || it == '?' }) "$token.*" else token

    private fun gtestDisabledArgs(test: TradefedObject): List<String> {
      val runDisabled = test.flag(RUN_DISABLE_TESTS, false)
      return if (runDisabled) listOf(GTEST_ALSO_RUN_DISABLED_TESTS) else emptyList()
    }

    private fun rustFilterArgs(test: TradefedObject, filter: NativeTestFilter): List<String> {
      // The greedy regex strips everything up to the last '#', so "mod#test" becomes "test".
      // `--exact` follows the names and is added even when no include filter is configured.
      val included = filter.programArgs(NativeTestLanguage.RUST).ifEmpty {
        test.values(INCLUDE_FILTER).map { RUST_FILTER_CLASS.replaceFirst(it, "") } + RUST_EXACT
      }
      // Each exclude becomes a "--skip name" pair after the include arguments.
      return included + test.values(EXCLUDE_FILTER).flatMap { listOf(RUST_SKIP, RUST_FILTER_CLASS.replaceFirst(it, "")) }
    }
  }
}
