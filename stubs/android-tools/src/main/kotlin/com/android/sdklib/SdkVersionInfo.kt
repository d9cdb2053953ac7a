// Stand-in for the SDK library's com.android.sdklib.SdkVersionInfo: the name helper the project calls.
package com.android.sdklib

object SdkVersionInfo {
  /** "fooBarBaz" as "foo_bar_baz": an underscore before each upper-case letter that follows another letter or digit. */
  @JvmStatic
  fun camelCaseToUnderlines(string: String): String = buildString {
    string.forEachIndexed { i, c ->
      if (c.isUpperCase() && i > 0 && string[i - 1].isLetterOrDigit() && !string[i - 1].isUpperCase()) append('_')
      append(c.lowercaseChar())
    }
  }
}
