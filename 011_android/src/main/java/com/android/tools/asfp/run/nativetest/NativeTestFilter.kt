/*
 * Selects which native tests to run by class and optional method. It converts that selection to
 * and from a single text value, and to arguments for Rust or C++ test binaries. A null className
 * means all tests, and a method without a class is never kept.
 */
package com.android.tools.asfp.run.nativetest

import com.android.tools.asfp.debug.dap.soong.NativeTestLanguage
import com.android.tools.asfp.debug.dap.soong.NativeTestMachine

data class NativeTestFilter(
  val className: String?,
  val methodName: String?,
) {
  /**
   * For example, ("Foo","bar") gives "Foo#bar", ("Foo",null) gives "Foo", and no class gives null.
   */
  val axisValue: String?
    get() =
      when {
        className == null -> null
        methodName == null -> className
        else -> "$className#$methodName"
      }

  fun programArgs(language: NativeTestLanguage): List<String> =
    when (language) {
      NativeTestLanguage.RUST -> {
        val prefix = className ?: return emptyList()
        // For example, ("Foo","bar") gives ["Foo::bar","--exact"], so only that full name matches
        // rather than every name containing it.
        if (methodName != null) listOf("$prefix::$methodName", "--exact") else listOf(prefix)
      }
      NativeTestLanguage.CPP -> {
        if (className == null) emptyList()
        else listOf("--gtest_filter=${gtestPatterns().joinToString(":")}")
      }
    }

  // Also matches parameterized variants of the suite and test.
  fun gtestPatterns(): List<String> {
    val suite = className ?: return emptyList()
    // With no method, every test in the suite matches.
    val test = methodName ?: "*"
    return listOf("$suite.$test", "$suite/*.$test", "*/$suite.$test/*", "*/$suite/*.$test")
  }

  companion object {
    val ALL: NativeTestFilter = NativeTestFilter(null, null)

    /**
     * This inverts axisValue, trimming both sides. For example, " Foo # bar " gives (Foo, bar),
     * "Foo#" gives (Foo, null), and "#bar" or blank gives ALL.
     */
    fun fromAxisValue(value: String?): NativeTestFilter {
      val trimmed = value?.trim().orEmpty()
      if (trimmed.isEmpty()) return ALL
      val hash = trimmed.indexOf('#')
      val cls = (if (hash < 0) trimmed else trimmed.substring(0, hash)).trim().ifEmpty { null }
      val method = if (hash < 0) null else trimmed.substring(hash + 1).trim().ifEmpty { null }
      if (cls == null) return ALL
      return NativeTestFilter(cls, method)
    }

    private const val RUST_SINGLE_THREAD = "--test-threads=1"

    /**
     * Under the debugger, Rust tests run on one thread and in process; the unstable-options flag
     * is passed alongside the unstable in-process option. C++ tests get no extra arguments.
     */
    fun debugDefaultArgs(language: NativeTestLanguage, machine: NativeTestMachine): List<String> =
      when (language) {
        NativeTestLanguage.RUST ->
          listOf(RUST_SINGLE_THREAD, "-Zunstable-options", "--force-run-in-process")
        NativeTestLanguage.CPP -> emptyList()
      }
  }
}
